package com.example.meintv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until the condition holds (background loads post back to it). */
fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("condition not reached", condition())
}

/** All views of a tree, depth first. */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())

fun View.textView(text: String): TextView = allViews().filterIsInstance<TextView>().first { it.text.toString() == text }

/** The German or English text, as the app shows it. */
fun tr(de: String, en: String) = UiText.detail(RuntimeEnvironment.getApplication(), de, en)
