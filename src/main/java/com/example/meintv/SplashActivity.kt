/*
 * Shows a full-screen splash view, starts the preloader, then waits inside a coroutine tied to the
 * activity lifecycle before switching to the profile screen with a fade and finishing itself. If
 * the activity is destroyed first, the coroutine is cancelled and no handoff happens.
 */
package com.example.meintv

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Leitet jeden App-Start auf die Profilauswahl weiter.
 *
 * Waehrend der Splash-Anzeige wird auf den ersten Durchlauf des
 * StartupPreloader gewartet, hoechstens jedoch MAX_SPLASH_MS und
 * mindestens MIN_SPLASH_MS lang.
 */
class SplashActivity : AppCompatActivity() {

    /**
     * Set once the profile screen has been started, so a second call to openProfiles cannot start
     * it twice.
     */
    private var handedOff = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(FrameLayout(this).apply {
            setBackgroundResource(R.drawable.tivexa_splash_background)

            // Layout hinter den Systemleisten zeichnen
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        })

        StartupPreloader.start(applicationContext)

        val startedAt = SystemClock.elapsedRealtime()

        lifecycleScope.launch {
            // The wait budget is what is left of the 850 ms cap, kept at least 1 ms so the wait
            // always gets a positive timeout; for example, 900 ms already elapsed still gives 1.
            val maxWaitMs = (MAX_SPLASH_MS -
                (SystemClock.elapsedRealtime() - startedAt))
                .coerceAtLeast(1L)

            StartupPreloader.awaitInitialPass(maxWaitMs)

            // Pads a fast preload up to 350 ms: if the pass ended after 120 ms, another 230 ms are
            // waited, and past 350 ms this becomes 0 and no delay runs.
            val remainingMs = (MIN_SPLASH_MS -
                (SystemClock.elapsedRealtime() - startedAt))
                .coerceAtLeast(0L)

            if (remainingMs > 0L) {
                delay(remainingMs)
            }

            openProfiles()
        }
    }

    private fun openProfiles() {
        if (handedOff || isFinishing || isDestroyed) return

        handedOff = true

        startActivity(Intent(this, ProfileActivity::class.java))

        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )

        finish()
    }

    companion object {
        private const val MAX_SPLASH_MS = 850L

        // Mindestdauer der Splash-Anzeige.
        private const val MIN_SPLASH_MS = 350L
    }
}
