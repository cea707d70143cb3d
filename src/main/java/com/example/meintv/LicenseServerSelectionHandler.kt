/*
 * Receives the server name picked in the selector and shows it in the shared server TextView if
 * one has been set. It then forces a fresh entitlement check and confirms the change in a long
 * toast.
 */
package com.example.meintv

import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlin.jvm.internal.Ref

internal class LicenseServerSelectionHandler(
    private val serverValueView: Ref.ObjectRef<TextView?>,
    private val activity: AppCompatActivity
) : (String) -> Unit {
    override fun invoke(selected: String) {
        serverValueView.element?.text = selected

        PlayEntitlement.forceCheck(activity)

        Toast.makeText(
            activity,
            UiText.detail(
                activity,
                "Lizenzserver gewechselt: $selected",
                "License server changed: $selected"
            ),
            Toast.LENGTH_LONG
        ).show()
    }
}
