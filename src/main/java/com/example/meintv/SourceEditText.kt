/*
 * Extends an editable text field with two behaviours. For text-password input types it draws an
 * eye icon at the end and toggles masking when the icon area is tapped. Inside a window that shows
 * a negative dialog button, it turns Back into hiding the keyboard and focusing that button.
 * configureDialog separately makes the dialog itself cancel only on a completed Back release. The
 * icon is drawn during init, so it appears only if inputType is already a password type by then.
 */
package com.example.meintv

import android.app.Dialog
import android.content.Context
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatEditText

class SourceEditText @JvmOverloads constructor(
    context: android.content.Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {
    /**
     * This flag is set by an initial Back press and cleared on the release. A release without a
     * matching press seen by this view therefore does nothing.
     */
    private var backStarted = false
    /**
     * Starts false, so the first tap on the icon removes masking.
     */
    private var passwordVisible = false

    init {
        refreshPasswordToggle()
    }

    /**
     * Returns true only for the text class combined with one of the three password variations. A
     * number password, for example, has the number class and returns false.
     */
    private fun isPasswordField(): Boolean {
        val variation = inputType and android.text.InputType.TYPE_MASK_VARIATION
        return inputType and android.text.InputType.TYPE_MASK_CLASS == android.text.InputType.TYPE_CLASS_TEXT &&
            (variation == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == android.text.InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
    }

    private fun refreshPasswordToggle() {
        if (!isPasswordField()) return
        val icon = if (passwordVisible) R.drawable.ic_visibility_off else R.drawable.ic_visibility
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, icon), null)
        // Places 8 dp between the text and the icon. At density 2.0 this gives 16 px.
        compoundDrawablePadding = (8f * resources.displayMetrics.density).toInt()
    }

    private fun togglePasswordVisibility() {
        if (!isPasswordField()) return
        // The selection is saved before transformationMethod changes and restored afterwards,
        // clamped to the current length so it stays in range.
        val selectionStart = selectionStart
        val selectionEnd = selectionEnd
        passwordVisible = !passwordVisible
        // A null transformation shows plain text, while the shared PasswordTransformationMethod
        // instance masks it again.
        transformationMethod = if (passwordVisible) null else PasswordTransformationMethod.getInstance()
        refreshPasswordToggle()
        if (selectionStart >= 0 && selectionEnd >= 0) {
            setSelection(selectionStart.coerceAtMost(length()), selectionEnd.coerceAtMost(length()))
        }
    }

    override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
        if (isPasswordField() && event.action == android.view.MotionEvent.ACTION_UP) {
            // Index 2 of the relative drawables is the end slot, which is filled by
            // refreshPasswordToggle.
            val icon = compoundDrawablesRelative[2]
            if (icon != null) {
                // The tap target is the icon width plus 12 dp. With a 48 px icon at density 2.0 it
                // is 72 px wide. In a view 600 px wide with paddingEnd 20, a release at x >= 508
                // toggles.
                val buttonWidth = icon.bounds.width() + (12f * resources.displayMetrics.density).toInt()
                val buttonStart = width - paddingEnd - buttonWidth
                if (event.x >= buttonStart) {
                    togglePasswordVisibility()
                    // The touch is consumed here and never reaches super.onTouchEvent, so the
                    // click is reported explicitly.
                    performClick()
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyPreIme(keyCode, event)

        // Inside a dialog, Back hides the keyboard and moves focus to the negative button
        // instead of closing the dialog.
        val hostButton = rootView.findViewById<View>(android.R.id.button2)
        // With no shown negative button (button2) in this window, Back keeps its normal behaviour.
        if (hostButton?.isShown != true) return super.onKeyPreIme(keyCode, event)

        return when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Only the first down event arms the release. Key repeats from a held Back are
                // still consumed but do not re-arm it.
                if (event.repeatCount == 0) backStarted = true
                true
            }
            KeyEvent.ACTION_UP -> {
                // A canceled release, or one whose press this view never saw, is consumed without
                // acting.
                val shouldAct = backStarted && !event.isCanceled
                backStarted = false
                if (shouldAct) {
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(windowToken, 0)
                    // hostButton is non-null here, because the isShown check above returned true.
                    hostButton.requestFocus()
                }
                true
            }
            else -> super.onKeyPreIme(keyCode, event)
        }
    }

    companion object {
        /**
         * Replaces the dialog's Back handling so that every Back event is consumed. The dialog is
         * canceled only on a non-canceled release, which means the press alone does nothing.
         * cancel is used, so any cancel listener also runs.
         */
        fun configureDialog(dialog: Dialog) {
            dialog.setOnKeyListener { _, keyCode, event ->
                if (keyCode != KeyEvent.KEYCODE_BACK) return@setOnKeyListener false
                if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                    dialog.cancel()
                }
                true
            }
        }
    }
}
