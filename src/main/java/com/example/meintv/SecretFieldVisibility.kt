/*
 * Turns an EditText into a masked field with a trailing eye icon that toggles between hidden and
 * plain text when tapped. install masks the text, draws the icon and attaches a touch listener
 * whose captured visible flag holds the state, and refreshIcon swaps the icon after each toggle.
 */
package com.example.meintv

import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.content.res.AppCompatResources

object SecretFieldVisibility {
    fun install(field: EditText) {
        var visible = false
        field.transformationMethod = PasswordTransformationMethod.getInstance()
        refreshIcon(field, visible)
        field.setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_UP) return@setOnTouchListener false
            // Index 2 is the end drawable placed by refreshIcon; the hit area starts 12dp before
            // it, e.g. width 400, paddingEnd 16, icon 24 and density 2 give 400 - 16 - 24 - 24 =
            // 336.
            val drawable = field.compoundDrawablesRelative[2] ?: return@setOnTouchListener false
            val hitAreaStart = field.width - field.paddingEnd - drawable.bounds.width() -
                (12 * field.resources.displayMetrics.density).toInt()
            if (event.x < hitAreaStart) return@setOnTouchListener false
            // Swapping the transformation method moves the cursor, so the selection is saved here
            // and restored afterwards, clamped to the text length.
            val start = field.selectionStart
            val end = field.selectionEnd
            visible = !visible
            field.transformationMethod = if (visible) null else PasswordTransformationMethod.getInstance()
            refreshIcon(field, visible)
            if (start >= 0 && end >= 0) field.setSelection(start.coerceAtMost(field.length()), end.coerceAtMost(field.length()))
            field.performClick()
            true
        }
    }

    private fun refreshIcon(field: EditText, visible: Boolean) {
        field.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            null,
            AppCompatResources.getDrawable(
                field.context,
                if (visible) R.drawable.ic_visibility_off else R.drawable.ic_visibility
            ),
            null
        )
        field.compoundDrawablePadding = (8 * field.resources.displayMetrics.density).toInt()
    }
}
