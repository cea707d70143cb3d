/*
 * Runs a chain of AlertDialogs for listing, adding, renaming, securing and deleting profiles,
 * entered through ParentAccessGuard.require. showProfiles builds the top list from ProfileStore,
 * and each entry opens either a per-profile menu or an input or confirm dialog. Most finished
 * actions write through a new ProfileStore and then reopen showProfiles, so the list shows the
 * change. Each menu keeps a label list and a parallel action list, and the tapped index runs the
 * matching lambda. Every dialog is styled through ProfileSecurityDialogStyle in its show listener.
 */
package com.example.meintv

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

/**
 * Profile management from the settings: the dialog form of ProfileActivity's profile settings.
 * Every step is behind the parent PIN while a kids profile exists.
 */
object ProfileManagerDialog {
    fun show(activity: AppCompatActivity) {
        // The profile list opens only through the callback handed to ParentAccessGuard.require,
        // and the message tells the user why access is gated.
        ParentAccessGuard.require(
            activity,
            UiText.detail(
                activity,
                "Profiländerungen sind durch den Eltern-PIN geschützt.",
                "Profile changes are protected by the parent PIN.",
            ),
        ) { showProfiles(activity) }
    }

    private fun showProfiles(activity: AppCompatActivity) {
        // Many paths reach this method from callbacks that can fire after the activity has closed,
        // and showing a dialog on a finishing or destroyed activity can fail.
        if (activity.isFinishing || activity.isDestroyed) return
        // A new store is read on every call, so writes from the previous dialog appear in the
        // rebuilt list.
        val store = ProfileStore(activity)
        val activeId = store.activeProfileId()
        // labels and actions are parallel lists indexed by the dialog's `which`.
        val labels = arrayListOf<CharSequence>()
        val actions = arrayListOf<() -> Unit>()
        store.profiles().forEach { profile ->
            labels += buildString {
                // Example: an active kids profile named Kids with maxAge 12 and a PIN gives "✓
                // Kids • Kids profile 12 • PIN" in English.
                append(if (profile.id == activeId) "✓  " else "")
                append(profile.name)
                // The localized template is filled by plain text replacement of %d, not by
                // String.format.
                if (profile.isChild) append(UiText.detail(activity, " • Kinderprofil FSK %d", " • Kids profile %d").replace("%d", profile.maxAge.toString()))
                if (profile.hasPin) append(" • PIN")
            }
            actions += { showProfile(activity, profile) }
        }
        // The add entry appears only while the count is below MAX_PROFILES.
        if (store.profiles().size < ProfileStore.MAX_PROFILES) {
            labels += UiText.detail(activity, "Profil hinzufügen", "Add profile")
            actions += { showNameDialog(activity, null) }
        }
        // The parent PIN can be changed only while the family lock is on, and its callback returns
        // to this list.
        if (store.familyLockEnabled()) {
            labels += UiText.detail(activity, "Eltern-PIN ändern", "Change parent PIN")
            actions += { ParentAccessGuard.changeParentPin(activity) { showProfiles(activity) } }
        }
        // setItems passes the tapped index into actions, so every labels addition must be paired
        // with exactly one actions addition in the same order, or a tap runs the wrong action or
        // indexes past the end.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(UiText.settingsHub(activity, UiText.SettingsHub.PROFILES_PARENTAL))
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(UiText.text(activity, UiText.Key.CLOSE), null)
            .create()
        // Styling waits for the show listener because the dialog's views, including its list view,
        // exist only once it is shown.
        dialog.setOnShowListener { ProfileSecurityDialogStyle.styleDialog(activity, dialog, dialog.listView) }
        dialog.show()
    }

    /** The choices of ProfileActivity.showProfileSettings, plus delete for all but the default profile. */
    private fun showProfile(activity: AppCompatActivity, profile: UserProfile) {
        val store = ProfileStore(activity)
        val labels = arrayListOf<CharSequence>()
        val actions = arrayListOf<() -> Unit>()
        labels += UiText.detail(activity, "Profil umbenennen", "Rename profile")
        actions += { showNameDialog(activity, profile) }
        // Disabling writes false with 18. Enabling writes true with 12 and then goes straight to
        // the age choice.
        if (profile.isChild) {
            labels += UiText.detail(activity, "Kinderprofil deaktivieren", "Disable kids profile")
            actions += {
                store.updateParentalSettings(profile.id, false, 18)
                showProfiles(activity)
            }
            // Example: maxAge 12 gives "Age limit • 12" in English.
            labels += UiText.detail(activity, "Altersgrenze • FSK %d", "Age limit • %d").replace("%d", profile.maxAge.toString())
            actions += { showAgeDialog(activity, profile) }
        } else {
            labels += UiText.detail(activity, "Kinderprofil aktivieren", "Enable kids profile")
            actions += {
                // A kids profile needs a parent PIN, so one is set up first if none exists.
                ParentAccessGuard.ensureConfigured(activity) {
                    store.updateParentalSettings(profile.id, true, 12)
                    // The profile is read again so the age dialog sees the new settings. The old
                    // snapshot is used only if the store returns null.
                    showAgeDialog(activity, store.profile(profile.id) ?: profile)
                }
            }
        }
        // Only the label depends on hasPin, and both cases open the same set-PIN dialog.
        labels += if (profile.hasPin) {
            UiText.detail(activity, "PIN ändern", "Change PIN")
        } else {
            UiText.detail(activity, "PIN festlegen", "Set PIN")
        }
        actions += { showSetPinDialog(activity, profile) }
        // Removing stores a null PIN and returns to the list.
        if (profile.hasPin) {
            labels += UiText.detail(activity, "PIN entfernen", "Remove PIN")
            actions += {
                store.setPin(profile.id, null)
                showProfiles(activity)
            }
        }
        // The default profile gets no delete entry, so it cannot be removed from here.
        if (profile.id != ProfileStore.DEFAULT_ID) {
            labels += UiText.detail(activity, "Profil löschen", "Delete profile")
            actions += { confirmDelete(activity, profile) }
        }
        // The title joins initials and name. Back reopens the list, while an item leaves for that
        // item's own dialog.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("${profile.initials}  ${profile.name}")
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(UiText.detail(activity, "Zurück", "Back")) { _, _ -> showProfiles(activity) }
            .create()
        dialog.setOnShowListener { ProfileSecurityDialogStyle.styleDialog(activity, dialog, dialog.listView) }
        dialog.show()
    }

    private fun showAgeDialog(activity: AppCompatActivity, profile: UserProfile) {
        // One "FSK n" label for each AGE_LIMITS entry, in the same order, so which indexes
        // AGE_LIMITS directly.
        val labels = ProfileStore.AGE_LIMITS.map { "FSK $it" }.toTypedArray()
        // indexOf yields -1 when maxAge is not in AGE_LIMITS, and coerceAtLeast then preselects
        // index 2. A limit at index 0 or 1 is also shown as index 2. Choosing any entry stores the
        // profile as a child with that limit.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(UiText.detail(activity, "Altersgrenze", "Age limit"))
            .setSingleChoiceItems(labels, ProfileStore.AGE_LIMITS.indexOf(profile.maxAge).coerceAtLeast(2)) { dialog, which ->
                ProfileStore(activity).updateParentalSettings(profile.id, true, ProfileStore.AGE_LIMITS[which])
                // The picker is closed before the list reopens, so the two dialogs do not stack.
                dialog.dismiss()
                showProfiles(activity)
            }
            .setNegativeButton(UiText.detail(activity, "Abbrechen", "Cancel")) { _, _ -> showProfiles(activity) }
            .create()
        dialog.setOnShowListener { ProfileSecurityDialogStyle.styleDialog(activity, dialog, dialog.listView) }
        dialog.show()
    }

    /** A null profile adds one. A name the store refuses keeps the dialog open with a hint. */
    private fun showNameDialog(activity: AppCompatActivity, profile: UserProfile?) {
        // The field is prefilled with the current name, or left empty when adding, and the cursor
        // is placed at its end.
        val input = input(activity, UiText.detail(activity, "Profilname", "Profile name"), password = false).apply {
            setText(profile?.name.orEmpty())
            setSelection(text.length)
        }
        val title = if (profile == null) {
            UiText.detail(activity, "Profil hinzufügen", "Add profile")
        } else {
            UiText.detail(activity, "Profil umbenennen", "Rename profile")
        }
        showInputDialog(activity, title, input) {
            val store = ProfileStore(activity)
            // The name is trimmed first. add signals refusal with null and rename with false.
            val name = input.text?.toString().orEmpty().trim()
            val saved = if (profile == null) store.add(name) != null else store.rename(profile.id, name)
            // The error sits on the field, and returning false keeps the dialog open for another
            // try.
            if (!saved) input.error = UiText.detail(activity, "Bitte einen gültigen Namen eingeben", "Enter a valid name")
            saved
        }
    }

    private fun showSetPinDialog(activity: AppCompatActivity, profile: UserProfile) {
        // The field is a numeric, masked input, and the current PIN is never prefilled.
        val input = input(activity, UiText.detail(activity, "4-stellige PIN", "4-digit PIN"), password = true)
        val title = if (profile.hasPin) {
            UiText.detail(activity, "PIN ändern", "Change PIN")
        } else {
            UiText.detail(activity, "PIN festlegen", "Set PIN")
        }
        showInputDialog(activity, title, input) {
            // The text is not trimmed, so surrounding spaces make the check fail.
            val pin = input.text?.toString().orEmpty()
            // Exactly four ASCII digits, as ProfileStore.setPin accepts.
            val saved = pin.matches(Regex("""\d{4}""")) && ProfileStore(activity).setPin(profile.id, pin)
            // setPin runs only if the format check passes, and a failure from either step shows
            // the same hint. Example: "12a4" fails the check, and setPin is never called.
            if (!saved) input.error = UiText.detail(activity, "Bitte genau 4 Ziffern eingeben", "Enter exactly 4 digits")
            saved
        }
    }

    /** save returns whether the entry was stored; only then the dialog closes and the list returns. */
    private fun showInputDialog(activity: AppCompatActivity, title: String, input: EditText, save: () -> Boolean) {
        // The positive button starts with a null listener, and the real one is attached after
        // showing. Cancel has no listener, so it only closes without reopening the list.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(UiText.detail(activity, "Speichern", "Save"), null)
            .setNegativeButton(UiText.detail(activity, "Abbrechen", "Cancel"), null)
            .create()
        dialog.setOnShowListener {
            ProfileSecurityDialogStyle.styleDialog(activity, dialog, input)
            // The button exists only once the dialog is shown. Replacing its click listener
            // removes AlertDialog's automatic dismiss, which is why a rejected entry keeps the
            // dialog open.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (save()) {
                    dialog.dismiss()
                    showProfiles(activity)
                }
            }
        }
        dialog.show()
    }

    private fun confirmDelete(activity: AppCompatActivity, profile: UserProfile) {
        // The profile name is put in for %s by plain text replacement.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(UiText.detail(activity, "Profil löschen?", "Delete profile?"))
            .setMessage(
                UiText.detail(
                    activity,
                    "%s und die persönlichen Daten dieses Profils werden entfernt.",
                    "%s and this profile's personal data will be removed.",
                ).replace("%s", profile.name),
            )
            .setPositiveButton(UiText.detail(activity, "Löschen", "Delete")) { _, _ ->
                ProfileStore(activity).delete(profile.id)
                // After deleting, the rebuilt list reads the store again, so the removed profile
                // no longer appears.
                showProfiles(activity)
            }
            .setNegativeButton(UiText.detail(activity, "Abbrechen", "Cancel"), null)
            .create()
        dialog.setOnShowListener {
            // This dialog has no list and no input, so the Cancel button is what is handed to
            // styleDialog.
            ProfileSecurityDialogStyle.styleDialog(activity, dialog, dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
        }
        dialog.show()
    }

    /**
     * Builds the single-line field shared by the name and PIN dialogs. Only PIN fields get
     * SecretFieldVisibility.
     */
    private fun input(activity: AppCompatActivity, hintText: String, password: Boolean) = EditText(activity).apply {
        hint = hintText
        inputType = if (password) {
            // Number class with the password variation gives a numeric keypad with masked
            // characters.
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        isSingleLine = true
        ProfileSecurityDialogStyle.styleInput(activity, this)
        if (password) SecretFieldVisibility.install(this)
    }
}
