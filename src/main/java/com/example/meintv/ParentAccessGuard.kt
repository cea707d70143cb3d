/*
 * Gates protected actions behind a parent PIN and keeps, in memory only, the id of one approved
 * adult profile. require checks, in order, the family lock, the cached approval and whether a PIN
 * exists, and only then shows the unlock dialog. Each dialog replaces its positive button's click
 * handler after the dialog is shown, so wrong or incomplete input leaves it open. The create-PIN
 * dialog serves three paths: first setup, an unlock attempt that finds no PIN stored, and a PIN
 * change that first passes through require.
 */
package com.example.meintv

import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Cross-screen approval cache and first-PIN flow. The authorization stays valid while the same
 * adult profile remains active.
 */
object ParentAccessGuard {
    /**
     * Id of the adult profile whose approval is cached; null means nothing is cached. Volatile so
     * a write on one thread is seen by reads on another without locking.
     */
    @Volatile
    private var authorizedAdultProfileId: String? = null

    /**
     * Replaces any earlier value, so at most one adult profile is approved at a time.
     */
    fun grantAdultSession(profileId: String) {
        authorizedAdultProfileId = profileId
    }

    /**
     * After this, require for an adult profile with the family lock on falls through to the PIN
     * checks again.
     */
    fun clearSession() {
        authorizedAdultProfileId = null
    }

    /**
     * True only when the active profile is not a child and its id equals the cached one, so
     * switching to another adult profile ends the approval without clearing the cache.
     */
    fun isAdultSessionAuthorized(activity: AppCompatActivity): Boolean {
        val active = ProfileStore(activity).activeProfile()
        return !active.isChild && active.id == authorizedAdultProfileId
    }

    /**
     * Shows no dialog; it only reports whether both the family lock is on and the active profile
     * is a child.
     */
    fun requiresForActiveChild(activity: AppCompatActivity): Boolean {
        val profileStore = ProfileStore(activity)
        return profileStore.familyLockEnabled() && profileStore.activeProfile().isChild
    }

    /**
     * onGranted runs at once when the lock is off or the active adult is approved; otherwise it
     * runs later from a dialog button, and not at all if the user cancels.
     */
    fun require(
        activity: AppCompatActivity,
        reason: String? = null,
        onGranted: () -> Unit,
    ) {
        val store = ProfileStore(activity)
        if (!store.familyLockEnabled()) {
            onGranted()
            return
        }
        if (isAdultSessionAuthorized(activity)) {
            onGranted()
            return
        }
        // With no stored PIN there is nothing to verify, so saving a new PIN counts as granting
        // access.
        if (!store.hasParentPin()) {
            showCreatePinDialog(
                activity = activity,
                title = UiText.detail(activity, "Elternschutz einrichten", "Set up parental protection"),
                message = UiText.detail(
                    activity,
                    "Für mindestens ein Kinderprofil ist noch kein Eltern-PIN eingerichtet. Lege jetzt einen 4-stelligen Eltern-PIN fest.",
                    "At least one kids profile exists without a parent PIN. Set a 4-digit parent PIN now.",
                ),
                onSaved = onGranted,
            )
            return
        }
        // reason is shown above the PIN field; when it is null a generic text is used.
        showUnlockDialog(activity, reason, onGranted)
    }

    /**
     * Unlike require, this ignores the family lock and the cached approval and only makes sure a
     * PIN exists, running onReady at once or after a new PIN is saved.
     */
    fun ensureConfigured(activity: AppCompatActivity, onReady: () -> Unit) {
        val store = ProfileStore(activity)
        if (store.hasParentPin()) {
            onReady()
            return
        }
        showCreatePinDialog(
            activity = activity,
            title = UiText.detail(activity, "Elternschutz einrichten", "Set up parental protection"),
            message = UiText.detail(
                activity,
                "Lege einen 4-stelligen Eltern-PIN fest. Er schützt Erwachsenenprofile sowie Profil-, Quellen- und Jugendschutz-Einstellungen.",
                "Set a 4-digit parent PIN. It protects adult profiles as well as profile, source and parental-control settings.",
            ),
            onSaved = onReady,
        )
    }

    /**
     * Opens the create dialog with no check of its own, so callers must already have verified the
     * PIN, as changeParentPin does through require.
     */
    fun replaceParentPinAfterAuthorization(activity: AppCompatActivity, onChanged: () -> Unit = {}) {
        showCreatePinDialog(
            activity = activity,
            title = UiText.detail(activity, "Eltern-PIN ändern", "Change parent PIN"),
            message = UiText.detail(
                activity,
                "Lege einen neuen 4-stelligen Eltern-PIN fest.",
                "Set a new 4-digit parent PIN.",
            ),
            onSaved = onChanged,
        )
    }

    /**
     * The new-PIN dialog opens only after require grants access; with the family lock off it opens
     * without asking for the current PIN.
     */
    fun changeParentPin(activity: AppCompatActivity, onChanged: () -> Unit = {}) {
        require(
            activity,
            UiText.detail(
                activity,
                "Bestätige zuerst den bisherigen Eltern-PIN.",
                "Confirm the current parent PIN first.",
            ),
        ) {
            replaceParentPinAfterAuthorization(activity, onChanged)
        }
    }

    private fun showUnlockDialog(
        activity: AppCompatActivity,
        reason: String?,
        onGranted: () -> Unit,
    ) {
        val store = ProfileStore(activity)
        val input = pinInput(
            activity,
            UiText.detail(activity, "4-stellige Eltern-PIN", "4-digit parent PIN"),
        )
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 20), dp(activity, 6), dp(activity, 20), 0)
            addView(
                TextView(activity).apply {
                    text = reason ?: UiText.detail(
                        activity,
                        "Diese Aktion ist durch den Eltern-PIN geschützt.",
                        "This action is protected by the parent PIN.",
                    )
                    textSize = 14f
                    setTextColor(Color.rgb(226, 235, 243))
                    setPadding(0, 0, 0, dp(activity, 12))
                },
            )
            addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Both buttons get null listeners here; the positive one gets its real handler once the
        // dialog is shown, which stops the default dismiss on click.
        val builder = AlertDialog.Builder(activity)
            .setTitle(UiText.detail(activity, "Elternbereich", "Parent area"))
            .setView(
                android.widget.ScrollView(activity).apply {
                    addView(content)
                },
            )
            .setPositiveButton(UiText.detail(activity, "Entsperren", "Unlock"), null)
            .setNegativeButton(UiText.detail(activity, "Abbrechen", "Cancel"), null)

        val dialog = builder.create()
        // getButton returns the button only after the dialog is shown, so the handler is attached
        // in this listener.
        dialog.setOnShowListener {
            ProfileSecurityDialogStyle.styleDialog(activity, dialog, input)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The lockout is checked before verifying, so no attempt reaches the store while
                // it is locked.
                val remainingLock = store.parentPinLockoutRemainingMs()
                if (remainingLock > 0L) {
                    // Rounds up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2, and 1 ms
                    // gives 1. The value is put into the text by replacing %d.
                    val seconds = ((remainingLock + 999L) / 1000L).coerceAtLeast(1L)
                    input.error = UiText.detail(
                        activity,
                        "Zu viele Versuche. Bitte in %d Sekunden erneut versuchen.",
                        "Too many attempts. Try again in %d seconds.",
                    ).replace("%d", seconds.toString())
                    return@setOnClickListener
                }
                // Null field text becomes an empty string before it is verified.
                when (store.verifyParentPin(input.text?.toString().orEmpty())) {
                    ParentPinResult.SUCCESS -> {
                        dialog.dismiss()
                        onGranted()
                    }
                    ParentPinResult.INCORRECT -> {
                        input.error = UiText.detail(
                            activity,
                            "PIN nicht korrekt. Bitte erneut versuchen.",
                            "Incorrect PIN. Please try again.",
                        )
                        // Selecting the wrong entry lets the next keystrokes replace it.
                        input.selectAll()
                    }
                    ParentPinResult.LOCKED -> {
                        // LOCKED carries no duration, so the remaining time is read from the store
                        // again after this attempt.
                        val seconds = ((store.parentPinLockoutRemainingMs() + 999L) / 1000L).coerceAtLeast(1L)
                        input.error = UiText.detail(
                            activity,
                            "Zu viele Versuche. Bitte in %d Sekunden erneut versuchen.",
                            "Too many attempts. Try again in %d seconds.",
                        ).replace("%d", seconds.toString())
                        input.selectAll()
                    }
                    // No PIN is stored, so this dialog closes and setup opens; saving a new PIN
                    // then runs onGranted.
                    ParentPinResult.NOT_CONFIGURED -> {
                        dialog.dismiss()
                        ensureConfigured(activity, onGranted)
                    }
                }
            }
            input.requestFocus()
        }
        dialog.show()
    }

    private fun showCreatePinDialog(
        activity: AppCompatActivity,
        title: String,
        message: String,
        onSaved: () -> Unit,
    ) {
        val first = pinInput(activity, UiText.detail(activity, "Neue Eltern-PIN", "New parent PIN"))
        val second = pinInput(activity, UiText.detail(activity, "PIN wiederholen", "Repeat PIN"))
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 20), dp(activity, 6), dp(activity, 20), 0)
            addView(
                TextView(activity).apply {
                    text = message
                    textSize = 14f
                    setTextColor(Color.rgb(226, 235, 243))
                    setPadding(0, 0, 0, dp(activity, 12))
                },
            )
            addView(first)
            addView(second, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(activity, 8)
            })
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(
                android.widget.ScrollView(activity).apply {
                    addView(content)
                },
            )
            .setPositiveButton(UiText.detail(activity, "Speichern", "Save"), null)
            .setNegativeButton(UiText.detail(activity, "Abbrechen", "Cancel"), null)

        val dialog = builder.create()
        dialog.setOnShowListener {
            ProfileSecurityDialogStyle.styleDialog(activity, dialog, first)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pin = first.text?.toString().orEmpty()
                val confirmation = second.text?.toString().orEmpty()
                when {
                    // Checks run in order (format, match, save) and only the first failing one
                    // shows an error. matches needs the whole text to fit, so 0123 passes while
                    // 123 and 12345 fail.
                    !pin.matches(Regex("\\d{4}")) -> {
                        first.error = UiText.detail(activity, "Bitte genau 4 Ziffern eingeben.", "Enter exactly 4 digits.")
                    }
                    pin != confirmation -> {
                        second.error = UiText.detail(activity, "Die PINs stimmen nicht überein.", "The PINs do not match.")
                        second.selectAll()
                    }
                    // A false result from setParentPin leaves the dialog open with an error and
                    // does not run onSaved.
                    !ProfileStore(activity).setParentPin(pin) -> {
                        first.error = UiText.detail(activity, "Eltern-PIN konnte nicht gespeichert werden.", "Could not save parent PIN.")
                    }
                    else -> {
                        dialog.dismiss()
                        onSaved()
                    }
                }
            }
            first.requestFocus()
        }
        dialog.show()
    }

    /**
     * Numeric password input type masks the digits, and select-all on focus lets a retry overwrite
     * the old entry.
     */
    private fun pinInput(activity: AppCompatActivity, hintText: String) =
        EditText(activity).apply {
            hint = hintText
            inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setSingleLine(true)
            ProfileSecurityDialogStyle.styleInput(activity, this)
            setSelectAllOnFocus(true)
            SecretFieldVisibility.install(this)
        }

    /**
     * Converts dp to pixels and truncates: 20 dp at density 2.625 is 52.5, which gives 52.
     */
    private fun dp(activity: AppCompatActivity, value: Int) = (value * activity.resources.displayMetrics.density).toInt()
}
