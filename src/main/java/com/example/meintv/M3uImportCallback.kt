/*
 * Handles a chosen M3U file URI. It imports the content through the activity and stores it in the
 * shared local-M3U slot. It clears the URL field and fills in a name if none was given. Any
 * exception in these steps shows a long toast with its message, or no message if it is null.
 */
package com.example.meintv

import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class M3uImportCallback(
    private val activity: MainActivity,
    private val m3u: EditText,
    private val selectedLocalM3u: Ref.ObjectRef<String?>,
    private val name: EditText,
    private val m3uFileStatus: TextView
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        runCatching {
            val (content, displayName) = activity.importLocalM3u(uri)
            // The field is emptied before the content is stored. A watcher that clears the slot
            // for non-blank text then leaves the new content in place.
            m3u.setText("")
            selectedLocalM3u.element = content
            m3u.error = null
            refreshLocalM3uStatus(selectedLocalM3u, m3uFileStatus, activity)
            // A null or blank name counts as empty, and only then is a name filled in.
            if (name.text?.isBlank() != false) {
                // For example, "sports.m3u" becomes "sports". ".m3u" leaves a blank string, so the
                // localized default name is used.
                name.setText(displayName.substringBeforeLast('.').ifBlank { UiText.detail(activity, "Meine Quelle", "My source") })
            }
            Toast.makeText(
                activity,
                UiText.detail(activity, "M3U-Datei wurde in Tivexa importiert.", "M3U file was imported into Tivexa."),
                Toast.LENGTH_SHORT
            ).show()
        }.onFailure { throwable ->
            Toast.makeText(
                activity,
                UiText.detail(activity, "M3U-Datei konnte nicht gelesen werden.", "Could not read the M3U file.") + " ${throwable.message ?: ""}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
