package com.example.meintv

import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * An on-screen back button for touch devices, laid over the activity's content at its top-start
 * corner; it does what the system back does. TV devices have a back key and get none.
 */
object TouchBackButton {
    /**
     * [fullScreen] true: the activity fills the screen, so the button keeps clear of the status
     * bar. false: a popup window (MediaDetailsActivity), which gets a smaller button in its own
     * corner.
     */
    fun install(activity: AppCompatActivity, fullScreen: Boolean = true) {
        val uiMode = activity.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) return
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val density = activity.resources.displayMetrics.density
        val size = ((if (fullScreen) 44 else 36) * density).toInt()
        val margin = ((if (fullScreen) 24 else 6) * density).toInt()
        content.addView(
            Button(activity).apply {
                text = "←"
                textSize = if (fullScreen) 20f else 16f
                setTextColor(Color.WHITE)
                minWidth = 0
                minimumWidth = 0
                minHeight = 0
                minimumHeight = 0
                setPadding(0, 0, 0, 0)
                setBackgroundResource(R.drawable.rail_button_bg)
                contentDescription = UiText.detail(activity, "Zurück", "Back")
                setOnClickListener { activity.onBackPressedDispatcher.onBackPressed() }
            },
            FrameLayout.LayoutParams(size, size, Gravity.START or Gravity.TOP).apply {
                topMargin = margin
                marginStart = (8 * density).toInt()
            }
        )
    }
}
