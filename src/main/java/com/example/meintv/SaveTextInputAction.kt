/*
 * Reads and trims the field's text, closes the dialog, then hands the trimmed value to onSave.
 */
package com.example.meintv

import android.app.Dialog
import android.widget.EditText

class SaveTextInputAction(private val input: EditText, private val dialog: Dialog, private val onSave: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        val value = input.text.toString().trim()
        dialog.dismiss()
        onSave(value)
    }
}
