package com.example.meintv

import android.app.Dialog
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Multi-source mode: every source with its state; a row opens it, the buttons edit the active set and the mode. */
object SourceManagerDialog {
    fun show(activity: AppCompatActivity, onSelectSource: (SourceProfile) -> Unit) {
        val sourceStore = SourceStore(activity)
        val sources = sourceStore.all()
        val currentId = sourceStore.current()?.id
        val multiSource = sourceStore.multiSourceEnabled()
        val activeIds = sourceStore.activeSourceIds()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SettingsEntryDialog.dp(activity, 14), SettingsEntryDialog.dp(activity, 10), SettingsEntryDialog.dp(activity, 14), SettingsEntryDialog.dp(activity, 10))
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(UiText.detail(activity, "Quellen", "Sources"))
            .setView(ScrollView(activity).apply { addView(content) })
            .setPositiveButton(UiText.detail(activity, "Aktive Quellen", "Active sources")) { managerDialog, _ ->
                ActiveSourcesDialogAction(activeIds, sources, activity, managerDialog as Dialog, sourceStore)()
            }
            .setNeutralButton(UiText.detail(activity, "Quellenmodus", "Source mode")) { managerDialog, _ ->
                SourceModeDialogAction(activity, multiSource, sourceStore, managerDialog as Dialog)()
            }
            .setNegativeButton(UiText.detail(activity, "Schließen", "Close"), null)
            .create()
        // The chosen source becomes the current one and the screen reloads with it.
        val open: (SourceProfile) -> Unit = { source ->
            sourceStore.setCurrent(source.id)
            onSelectSource(source)
            activity.recreate()
        }
        sources.forEach { source ->
            val selected = source.id == currentId
            val active = source.id in activeIds
            val state = when {
                selected -> UiText.detail(activity, "Geöffnet", "Open")
                active -> UiText.detail(activity, "Aktiv", "Active")
                else -> UiText.detail(activity, "Inaktiv", "Inactive")
            }
            content.addView(TextView(activity).apply {
                text = "${if (selected) "●" else "○"}  ${source.name}  •  ${if (source.isXtream) "Xtream" else "M3U"}  •  $state"
                textSize = 16f
                setTextColor(if (active) Color.WHITE else Color.GRAY)
                setPadding(SettingsEntryDialog.dp(activity, 12), SettingsEntryDialog.dp(activity, 12), SettingsEntryDialog.dp(activity, 12), SettingsEntryDialog.dp(activity, 12))
                isClickable = true
                isFocusable = true
                val action = SelectSourceAction(selected, multiSource, active, sourceStore, source, activity, dialog, open)
                setOnClickListener { action() }
            })
        }
        dialog.show()
    }
}
