/*
 * Toggles the hide-adult preference for one source, but refuses with a long toast in child
 * profiles. The toggle reads the source's stored preferences and saves a copy with hideAdult
 * flipped. It then invalidates that source's search catalog and reapplies preferences on the
 * activity. Finally it swaps the open dialog for a freshly built category manager.
 */
package com.example.meintv

import android.app.Dialog
import android.widget.Toast

internal class AdultContentToggle(
    private val activeProfile: UserProfile,
    private val activity: MainActivity,
    private val source: SourceProfile,
    private val dialog: Dialog,
    private val categoriesByKind: Map<ContentKind, List<ContentCategory>>
) : () -> Unit {
    override fun invoke() {
            if (activeProfile.isChild) {
                Toast.makeText(
                    activity,
                    "Erwachsene Inhalte sind in einem Kinderprofil gesperrt.",
                    Toast.LENGTH_LONG
                ).show()
                // Returning here leaves the stored preferences untouched for child profiles.
                return
            }
            val current = activity.sourceStore.xtreamContentPreferences(source.id)
            activity.sourceStore.saveXtreamContentPreferences(
                source.id,
                current.copy(hideAdult = !current.hideAdult),
                true
            )
            GlobalSearchCatalog.invalidate(source.id)
            activity.applyXtreamPreferences(source)
            dialog.dismiss()
            // Reopen the manager so it reflects the toggled setting
            activity.showXtreamCategoryManager(source, categoriesByKind)
    }
}
