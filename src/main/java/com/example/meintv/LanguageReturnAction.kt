/*
 * Records a return-to-settings request, then recreates the activity, so the request is in place
 * before the rebuild.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

internal class LanguageReturnAction(private val activity: AppCompatActivity) : () -> Unit {
    override fun invoke() {
        LanguageManager.requestReturnToSettings(activity)
        activity.recreate()
    }
}
