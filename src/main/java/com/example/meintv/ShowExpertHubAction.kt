package com.example.meintv

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity

class ShowExpertHubAction(private val dialog: Dialog, private val activity: AppCompatActivity, private val onApplied: () -> Unit) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        // Identical to ShowPlaybackHubAction except showHub receives true here.
        SettingsDialogs.showHub(activity, onApplied, true)
    }
}
