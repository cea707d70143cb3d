/*
 * Logs debug timings by string key: begin records a start time, end removes it and logs the
 * elapsed milliseconds, and endAfterNextDraw calls end after a view's next draw. begin, end and
 * endAfterNextDraw return early in release builds.
 */
package com.example.meintv

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver

import java.util.concurrent.ConcurrentHashMap

/** Debug-only timing metrics. No-op in release builds. */
object PerfMetrics {
    private const val TAG = "TivexaPerf"
    /**
     * Concurrent map so keys can be begun and ended on different threads; a second begin for the
     * same key overwrites the first start.
     */
    private val starts = ConcurrentHashMap<String, Long>()

    fun begin(key: String) {
        if (!BuildConfig.DEBUG) return
        starts[key] = SystemClock.elapsedRealtime()
        Log.d(TAG, "$key: start @ ${System.nanoTime() / 1_000_000L} ms")
    }

    /** Returns elapsed ms, or null in release builds or when no [begin] was recorded. */
    fun end(key: String): Long? {
        if (!BuildConfig.DEBUG) return null
        // remove lets each start be ended only once; a second end for the same key returns null.
        val start = starts.remove(key) ?: return null
        val ms = SystemClock.elapsedRealtime() - start
        Log.d(TAG, "$key: ${ms}ms")
        return ms
    }

    fun endAfterNextDraw(view: View, key: String) {
        if (!BuildConfig.DEBUG) return
        view.viewTreeObserver.addOnPreDrawListener(EndAfterNextDrawListener(view, key))
    }

    /** Intentionally a no-op. */
    fun installOverlay(activity: Activity) {
    }

    private class EndAfterNextDrawListener(
        private val view: View,
        private val marker: String,
    ) : ViewTreeObserver.OnPreDrawListener {
        /**
         * Removes itself so it fires once, then posts end so the time includes this draw;
         * returning true lets the draw go ahead.
         */
        override fun onPreDraw(): Boolean {
            if (view.viewTreeObserver.isAlive) {
                view.viewTreeObserver.removeOnPreDrawListener(this)
            }
            view.post { end(marker) }
            return true
        }
    }
}
