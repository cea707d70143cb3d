package com.example.meintv

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.drawToBitmap
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the manifest's launcher activity, follows the activities it
 * starts for a few seconds and prints the texts of the screen that shows, with a picture of it in
 * target/start-screen.png. Not part of the normal test run.
 */
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // -Dstart.profile=NAME picks that profile in the picker, as a user would.
        var profile = System.getProperty("start.profile")
        var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            shadowOf(activity).nextStartedActivity?.let { activity = launch(it) }
            if (profile != null && activity is ProfileActivity) {
                val cards = ArrayList<View>()
                activity.window.decorView.findViewsWithText(cards, profile, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
                cards.firstOrNull()?.performClick()?.also { profile = null }
            }
        }
        println("Screen: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        File("target/start-screen.png").outputStream().use {
            activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Picture: target/start-screen.png")
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
