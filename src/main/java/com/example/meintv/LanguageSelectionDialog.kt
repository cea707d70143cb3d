/*
 * Builds a full-screen dialog in code that lists every LanguageManager option as a focusable card,
 * for both remote-control and touch input. Clicking a card stores its tag, dismisses the dialog
 * and then calls onApplied. When required is true, the back key cannot close the dialog, so only a
 * choice ends it. Once the dialog is shown, focus moves to the chosen card, or to the first card
 * when there is none, and the list scrolls to it. cardBackground and dp supply the card styling
 * and pixel sizes.
 */
package com.example.meintv

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

object LanguageSelectionDialog {

    fun show(activity: AppCompatActivity, required: Boolean, onApplied: () -> Unit) {
        // On a finishing or destroyed activity nothing is shown and onApplied is never called.
        if (activity.isFinishing || activity.isDestroyed) return
        val context: Context = activity
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Touching outside never cancels; the back key cancels only when the choice is optional.
        dialog.setCancelable(!required)
        dialog.setCanceledOnTouchOutside(false)

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 22), dp(activity, 20), dp(activity, 22), dp(activity, 18))
            setBackgroundColor(Color.rgb(10, 16, 24))
        }
        root.addView(TextView(context).apply {
            text = UiText.text(context, UiText.Key.LANGUAGE)
            textSize = 27f
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT_BOLD)
        })
        root.addView(TextView(context).apply {
            text = UiText.languageInstruction(context)
            textSize = 12f
            setTextColor(Color.rgb(148, 164, 180))
            setPadding(0, dp(activity, 5), 0, dp(activity, 14))
        })

        // Both are filled in while the cards are built and read later in the show listener.
        var firstChoice: TextView? = null
        var selectedChoice: TextView? = null
        val scroll = ScrollView(context).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
        }
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        // hasSelected is also checked because the device-language entry's null tag equals an unset
        // stored tag, and without it that entry would look chosen on first launch.
        LanguageManager.options.forEachIndexed { index, option ->
            val isSelected = LanguageManager.selectedTag(context) == option.tag &&
                LanguageManager.hasSelected(context)
            // The device-language entry shows a localized string with a globe prefix instead of
            // its nativeName.
            val label = option.tag?.let { option.nativeName } ?: "🌐  ${UiText.text(context, UiText.Key.DEVICE_LANGUAGE)}"
            val selectedText = UiText.selectedLabel(context)
            val choice = TextView(context).apply {
                text = if (isSelected) "✓  $label   •   $selectedText" else label
                textSize = 16f
                setTextColor(if (isSelected) Color.rgb(90, 180, 255) else Color.WHITE)
                gravity = Gravity.CENTER_VERTICAL
                setTypeface(if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
                setPadding(dp(activity, 16), 0, dp(activity, 16), 0)
                background = cardBackground(activity, selected = isSelected, focused = false)
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = true
                // Resets the color to white on every change and restores blue only when a selected
                // card loses focus; a focused card grows to 1.015 scale and gains 8 dp of
                // elevation.
                setOnFocusChangeListener { view, hasFocus ->
                    view.background = cardBackground(activity, selected = isSelected, focused = hasFocus)
                    setTextColor(Color.WHITE)
                    if (!hasFocus && isSelected) setTextColor(Color.rgb(90, 180, 255))
                    setTypeface(if (isSelected || hasFocus) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
                    scaleX = if (hasFocus) 1.015f else 1f
                    scaleY = if (hasFocus) 1.015f else 1f
                    elevation = if (hasFocus) dp(activity, 8).toFloat() else 0f
                }
                // The choice is stored before onApplied runs, so the callback already sees the new
                // language.
                setOnClickListener {
                    LanguageManager.select(activity, option.tag)
                    dialog.dismiss()
                    onApplied()
                }
                // Each card is 52 dp tall with an 8 dp gap below it.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(activity, 52)
                ).apply { bottomMargin = dp(activity, 8) }
            }
            if (index == 0) firstChoice = choice
            if (isSelected) selectedChoice = choice
            list.addView(choice)
        }
        scroll.addView(list)
        // A height of 0 with weight 1 makes the scroll area fill whatever space the two header
        // texts leave.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))

        dialog.setContentView(root)
        // The window and focus setup waits until the dialog is shown, when its window and views
        // exist.
        dialog.setOnShowListener {
            dialog.window?.apply {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                statusBarColor = Color.rgb(10, 16, 24)
                navigationBarColor = Color.rgb(10, 16, 24)
                addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            (selectedChoice ?: firstChoice)?.let { target ->
                target.requestFocus()
                // Posting lets layout assign positions first; at density 2, a card with top 300 px
                // scrolls to 300 − 180 = 120, and cards near the top clamp to 0.
                target.post {
                    scroll.smoothScrollTo(0, (target.top - dp(activity, 90)).coerceAtLeast(0))
                }
            }
        }
        dialog.show()
        // Applies the full-screen size again straight after show, in addition to the call inside
        // the show listener.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Focus wins over selection for both fill and border; the border is 3 dp for a selected or
     * focused card and 1 dp otherwise.
     */
    private fun cardBackground(activity: AppCompatActivity, selected: Boolean, focused: Boolean) =
        GradientDrawable().apply {
            setColor(
                when {
                    focused -> Color.rgb(30, 91, 137)
                    selected -> Color.rgb(18, 70, 112)
                    else -> Color.rgb(19, 28, 40)
                }
            )
            cornerRadius = dp(activity, 15).toFloat()
            setStroke(
                dp(activity, if (selected || focused) 3 else 1),
                when {
                    focused -> Color.rgb(116, 210, 255)
                    selected -> Color.rgb(92, 190, 255)
                    else -> Color.rgb(40, 57, 73)
                }
            )
        }

    private fun dp(activity: AppCompatActivity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()
}
