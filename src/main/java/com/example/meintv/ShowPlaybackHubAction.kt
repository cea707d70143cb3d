package com.example.meintv

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity

class ShowPlaybackHubAction(private val dialog: Dialog, private val activity: AppCompatActivity, private val onApplied: () -> Unit) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        // Identical to ShowExpertHubAction except showHub receives false here.
        SettingsDialogs.showHub(activity, onApplied, false)
    }
}
