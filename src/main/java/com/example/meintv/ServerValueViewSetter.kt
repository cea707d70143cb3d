/*
 * Stores the view it receives in the shared reference whose text LicenseServerSelectionHandler
 * later sets to the chosen server.
 */
package com.example.meintv

import android.widget.TextView

import kotlin.jvm.internal.Ref

private class ServerValueViewSetter(
    private val serverValueView: Ref.ObjectRef<TextView?>
) : (TextView) -> Unit {
    override fun invoke(view: TextView) {
        serverValueView.element = view
    }
}
