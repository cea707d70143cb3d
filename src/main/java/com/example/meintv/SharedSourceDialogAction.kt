/*
 * Shows a custom two-row dialog that chooses whether all profiles share one source or each profile
 * uses its own. The current mode is marked by a filled dot and brighter fill and border colours.
 * Tapping either row saves that mode, closes both this dialog and the outer dialog, and recreates
 * the activity. Cancel changes nothing.
 */
package com.example.meintv

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

internal class SharedSourceDialogAction(
    private val activity: AppCompatActivity,
    private val sharedSource: Boolean,
    private val dialog: Dialog
) : Function0<Unit> {
    override fun invoke() {
        val labels = arrayOf(
            UiText.detail(activity, "Alle Profile verwenden dieselbe Quelle", "All profiles use the same source"),
            UiText.detail(activity, "Jedes Profil verwendet eine eigene Quelle", "Each profile uses its own source")
        )
        // Rows are added to this layout after the dialog is created, so each row's click listener
        // can capture choiceDialog.
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SettingsEntryDialog.dp(activity, 14), SettingsEntryDialog.dp(activity, 10), SettingsEntryDialog.dp(activity, 14), SettingsEntryDialog.dp(activity, 10))
            setBackgroundColor(Color.parseColor("#0D1117"))
        }
        val choiceDialog = AlertDialog.Builder(activity)
            .setTitle(UiText.detail(activity, "Quellen für Profile", "Sources for profiles"))
            .setView(content)
            .setNegativeButton(UiText.detail(activity, "Abbrechen", "Cancel"), null)
            .create()
        var sharedMode = sharedSource
        labels.forEachIndexed { index, label ->
            val selected = (index == 0) == sharedMode
            content.addView(
                TextView(activity).apply {
                    text = "${if (selected) "●" else "○"}  $label"
                    textSize = 16f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(SettingsEntryDialog.dp(activity, 16), SettingsEntryDialog.dp(activity, 9), SettingsEntryDialog.dp(activity, 12), SettingsEntryDialog.dp(activity, 9))
                    minHeight = SettingsEntryDialog.dp(activity, 58)
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor(if (selected) "#1D2A38" else "#151B23"))
                        cornerRadius = SettingsEntryDialog.dp(activity, 12).toFloat()
                        setStroke(SettingsEntryDialog.dp(activity, 1), Color.parseColor(if (selected) "#45A5FF" else "#263443"))
                    }
                    isClickable = true
                    // Being clickable and focusable lets key navigation reach and activate each
                    // row, not only touch.
                    isFocusable = true
                    // Tapping the row that is already selected also saves and recreates.
                    setOnClickListener { applySharedMode(activity, index, choiceDialog, dialog) }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = SettingsEntryDialog.dp(activity, 8) }
            )
        }
        choiceDialog.show()
    }

    /**
     * Index 0 maps to shared mode. Both dialogs are dismissed before the activity is recreated, so
     * the rebuilt screen reads the new setting.
     */
    private fun applySharedMode(activity: AppCompatActivity, index: Int, choiceDialog: AlertDialog, dialog: Dialog) {
        ProfileSourceSelection.setSharedForAllProfiles(activity, index == 0)
        choiceDialog.dismiss()
        dialog.dismiss()
        activity.recreate()
    }

}
