/*
 * Styles profile security dialogs: it colours and sizes text inputs, the dialog window, title,
 * message, buttons and any single- or multi-choice list, and keeps the window width fitted to the
 * screen. styleDialog is the entry point: it styles the window, then the title, message and list,
 * then the buttons. It finally hooks width updates to layout changes and a post, which also moves
 * focus. Buttons and list rows are looked up on the live dialog, so styleDialog is meant to run
 * once the dialog is shown. Anything not found yet is skipped.
 */
package com.example.meintv

import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat

/** Shared visual styling for profile security dialogs. */
internal object ProfileSecurityDialogStyle {
    /**
     * Text size, colours and padding are fixed. Each dp value is converted with the activity's
     * density, so the 52dp minimum height keeps the field touch-sized on any screen.
     */
    fun styleInput(activity: Activity, input: EditText) {
        input.textSize = 16f
        input.setTextColor(ContextCompat.getColor(activity, R.color.text))
        input.setHintTextColor(Color.rgb(184, 204, 220))
        input.minHeight = dp(activity, 52)
        input.setPadding(dp(activity, 14), dp(activity, 8), dp(activity, 14), dp(activity, 8))
        input.setBackgroundResource(R.drawable.profile_dialog_input_bg)
        input.gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Returns at once if the dialog has no window. getButton and the list return nothing before
     * the dialog is shown, and the safe calls then skip them. preferredFocus gets focus only after
     * the first post, once the views are laid out.
     */
    fun styleDialog(activity: Activity, dialog: AlertDialog, preferredFocus: View? = null) {
        val window = dialog.window ?: return
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setDimAmount(0.62f)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.dialog_surface_bg))

        // The title is a framework view with no public id, so it is looked up by name. A result of
        // 0 means no such id, and the title is left as it is.
        val titleId = activity.resources.getIdentifier("alertTitle", "id", "android")
        if (titleId != 0) {
            dialog.findViewById<TextView>(titleId)?.apply {
                setTextColor(ContextCompat.getColor(activity, R.color.text))
                textSize = 20f
                typeface = Typeface.DEFAULT_BOLD
            }
        }
        dialog.findViewById<TextView>(android.R.id.message)?.apply {
            setTextColor(Color.rgb(226, 235, 243))
            textSize = 14.5f
        }
        styleList(activity, dialog)
        
        // A ColorStateList takes the first state set that matches. The "not enabled" set is listed
        // before the empty set, which matches everything, so disabled buttons show muted and all
        // others show the text colour.
        val disabled = intArrayOf(-android.R.attr.state_enabled)
        val normal = intArrayOf()
        val states = arrayOf(disabled, normal)
        val colors = intArrayOf(ContextCompat.getColor(activity, R.color.muted), ContextCompat.getColor(activity, R.color.text))
        val buttonText = ColorStateList(states, colors)

        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL).forEach { which ->
            dialog.getButton(which)?.apply {
                isAllCaps = false
                textSize = 14f
                setTextColor(buttonText)
                minHeight = dp(activity, 48)
                minimumHeight = dp(activity, 48)
                minWidth = 0
                minimumWidth = 0
                setPadding(dp(activity, 16), 0, dp(activity, 16), 0)
                setBackgroundResource(R.drawable.modern_button_bg)
            }
        }

        // Re-applies the width on every layout change of the window, such as rotation or the
        // keyboard resizing the window. applyResponsiveWidth only calls setLayout when the width
        // differs, which stops this listener from re-laying out forever.
        window.decorView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            applyResponsiveWidth(activity, window)
        }
        window.decorView.post { 
            applyResponsiveWidth(activity, window) 
            preferredFocus?.requestFocus()
        }
    }

    /**
     * Skips a finishing or destroyed activity. The target is 560dp when the smallest width is at
     * least 600dp, 520dp when only the current width is, and otherwise the screen width minus
     * 28dp, but not below 280dp. The result is capped at the pixel width minus a 28dp margin.
     * Example: a width of 360dp at density 3 gives a target of 332dp, which is 996px, and 1080px −
     * 84px is also 996px.
     */
    private fun applyResponsiveWidth(activity: Activity, window: Window) {
        if (activity.isFinishing || activity.isDestroyed) return
        val config = activity.resources.configuration
        val metrics = activity.resources.displayMetrics
        
        val target = if (config.smallestScreenWidthDp >= 600) 560 
                    else if (config.screenWidthDp >= 600) 520 
                    else (config.screenWidthDp - 28).coerceAtLeast(280)

        val width = minOf(metrics.widthPixels - dp(activity, 28), dp(activity, target))
        if (window.attributes.width != width) {
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun styleList(activity: Activity, dialog: AlertDialog) {
        // Dialogs without an item list have no listView and are left as they are.
        val list = dialog.listView ?: return
        list.setBackgroundColor(Color.TRANSPARENT)
        list.divider = null
        list.setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), dp(activity, 4))
        list.clipToPadding = false
        
        // Rows exist only after the list lays out, so styling is posted. childCount covers only
        // the rows now attached, so index 0 is the first visible position and not item 0.
        list.post {
            val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
            val colors = intArrayOf(Color.rgb(126, 220, 255), ContextCompat.getColor(activity, R.color.text))
            val textStates = ColorStateList(states, colors)

            for (index in 0 until list.childCount) {
                val row = list.getChildAt(index)
                // Mirrors each item's checked state into the selected state, so the row background
                // drawable can show the choice.
                row.isSelected = list.isItemChecked(list.firstVisiblePosition + index)
                row.setBackgroundResource(R.drawable.modern_button_bg)
                row.minimumHeight = dp(activity, 52)
                row.setPadding(dp(activity, 16), dp(activity, 7), dp(activity, 16), dp(activity, 7))
                
                (row as? TextView)?.apply {
                    textSize = 16f
                    gravity = Gravity.CENTER_VERTICAL
                    if (this is CheckedTextView) setTextColor(textStates)
                    else setTextColor(ContextCompat.getColor(activity, R.color.text))
                }
                
                (row as? CheckedTextView)?.let {
                    val markStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                    val markColors = intArrayOf(ContextCompat.getColor(activity, R.color.accent), ContextCompat.getColor(activity, R.color.muted))
                    it.checkMarkTintList = ColorStateList(markStates, markColors)
                }
            }
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero: at density 2.625, 28dp gives 73.5, which
     * becomes 73px.
     */
    private fun dp(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}
