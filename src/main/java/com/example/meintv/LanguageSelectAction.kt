/*
 * Closes the given dialog, then opens the language picker with false and a LanguageReturnAction,
 * whose run rebuilds the activity and returns to settings.
 */
package com.example.meintv

import android.app.Dialog

import androidx.appcompat.app.AppCompatActivity

internal class LanguageSelectAction(
    private val dialog: Dialog,
    private val activity: AppCompatActivity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        LanguageSelectionDialog.show(
            activity,
            false,
            LanguageReturnAction(activity)
        )
    }
}
