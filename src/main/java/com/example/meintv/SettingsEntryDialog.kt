/*
 * Builds a full-screen settings dialog with a home hub and three sub-pages (content sources,
 * profiles and parental access, app), plus a separate license-server picker. Moving between pages
 * calls show again with the same callbacks and a target page. That call first dismisses whatever
 * dialog is tracked in activeDialog, so pages replace each other instead of stacking. The two
 * protected pages first pass through ParentAccessGuard when the active profile needs it, and the
 * guard's callback reenters show with access marked confirmed. Cards built by addCard carry the
 * click actions: actions that leave settings dismiss the dialog before calling the caller's
 * callback, and value labels captured through onValueReady are updated in place by purchase and
 * license-server callbacks.
 */
package com.example.meintv

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Holds no state apart from activeDialog. The color constants are hex strings passed to
 * Color.parseColor whenever a view or background is built, so they are parsed at render time.
 */
object SettingsEntryDialog {
    private const val BG = "#0D1117"
    private const val PANEL = "#151B23"
    private const val PANEL_FOCUS = "#1D2A38"
    private const val BORDER = "#263443"
    private const val TEXT = "#F2F5F8"
    private const val MUTED = "#93A1AF"
    private const val ACCENT = "#45A5FF"
    /**
     * The one settings dialog currently tracked. show sets it, and it is cleared by dismissActive
     * or by that dialog's own dismiss listener.
     */
    private var activeDialog: Dialog? = null

    /**
     * The page decides which group of cards show builds. CONTENT_SOURCES and PROFILES_PARENTAL are
     * the two pages that go through the parent-access check.
     */
    enum class Page { HOME, CONTENT_SOURCES, PROFILES_PARENTAL, APP }

    /**
     * Called before every rebuild and by cards whose action leaves settings. Only a dialog that is
     * still showing is dismissed, and the reference is cleared in either case.
     */
    fun dismissActive() {
        activeDialog?.takeIf { it.isShowing }?.dismiss()
        activeDialog = null
    }

    /**
     * Depth-first search that tests a parent before its children and returns the first view that
     * is itself visible, focusable and enabled. It tests only each view's own visibility, not its
     * ancestors'. It is the fallback focus target when no first card was recorded; for the grid, a
     * plain LinearLayout, it normally finds the first card that was added.
     */
    private fun firstFocusableDescendant(view: View): View? {
        if (view.visibility == View.VISIBLE && view.isFocusable && view.isEnabled) return view
        if (view is ViewGroup) {
            // Children are visited in index order, so the earliest added focusable view wins. The
            // method returns null when nothing qualifies, for example in an empty grid.
            for (i in 0 until view.childCount) {
                val child = firstFocusableDescendant(view.getChildAt(i))
                if (child != null) return child
            }
        }
        return null
    }

    /**
     * Offers three choices: the production URL, the test URL and a free-form address. The first
     * two apply at once, and the third opens a second dialog with a text field. Every path goes
     * through PlayEntitlement.setLicenseServerBaseUrl, which returns a Result. On success its
     * String value goes to onChanged; on failure a long toast shows the exception message or a
     * fallback text.
     */
    internal fun showLicenseServerSelector(activity: AppCompatActivity, onChanged: (String) -> Unit) {
        val production = PlayEntitlement.productionLicenseServerUrl()
        val test = PlayEntitlement.testLicenseServerUrl()
        // The stored address is shown in the title and prefills the custom field.
        val current = PlayEntitlement.licenseServerBaseUrl(activity)
        // The array order must match the indices handled in the when below: 0 is production, 1 is
        // test, 2 is custom.
        val options = arrayOf(
            "Produktion\n$production",
            "Testserver\n$test",
            UiText.detail(activity, "Benutzerdefinierte HTTPS-Adresse …", "Custom HTTPS address …")
        )
        AlertDialog.Builder(activity)
            // A message would hide the list, so the current address and the note stand in the title.
            .setCustomTitle(TextView(activity).apply {
                // No bottom padding, so the item list starts directly under the text.
                setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), 0)
                // The heading and the current-address note share one TextView, separated by blank
                // lines.
                text = UiText.detail(activity, "Lizenzserver auswählen", "Select license server") + "\n\n" +
                UiText.detail(
                    activity,
                    "Aktuell: $current\n\nBeim Wechsel werden nur servergebundene Lizenzdaten dieser Test-App zurückgesetzt.",
                    "Current: $current\n\nChanging servers resets only server-bound license data in this test app."
                )
            })
            .setItems(options) { dialog, which ->
                when (which) {
                    // onSuccess(onChanged) hands the Result's String straight to the caller, which
                    // uses it as the new label text.
                    0 -> PlayEntitlement.setLicenseServerBaseUrl(activity, production)
                        .onSuccess(onChanged)
                        .onFailure {
                            // A fixed fallback text is used when the exception carries no message.
                            Toast.makeText(activity, it.message ?: "Fehler", Toast.LENGTH_LONG).show()
                        }
                    1 -> PlayEntitlement.setLicenseServerBaseUrl(activity, test)
                        .onSuccess(onChanged)
                        .onFailure {
                            Toast.makeText(activity, it.message ?: "Fehler", Toast.LENGTH_LONG).show()
                        }
                    2 -> {
                        // The field starts with the current address and selects all of it on
                        // focus. Typing therefore replaces the address, while confirming without
                        // typing submits the same value again.
                        val input = EditText(activity).apply {
                            setText(current)
                            hint = "https://keys.vendor.example"
                            // URI variation of the plain text class. Single-line mode keeps Enter
                            // from inserting a line break.
                            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                            setSingleLine(true)
                            setSelectAllOnFocus(true)
                        }
                        // The input dialog is opened from the list's item handler, after the list
                        // dialog has closed on selection. A null field text is sent as an empty
                        // string, so the setter's Result decides whether the input is accepted.
                        // Cancel has a null listener and only closes the dialog.
                        AlertDialog.Builder(activity)
                            .setTitle(
                                UiText.detail(
                                    activity,
                                    "Eigener Lizenzserver",
                                    "Custom license server"
                                )
                            )
                            .setMessage(
                                UiText.detail(
                                    activity,
                                    "HTTPS-Basisadresse ohne /api/v1/direct eingeben.",
                                    "Enter the HTTPS base address without /api/v1/direct."
                                )
                            )
                            .setView(input)
                            .setPositiveButton(UiText.detail(activity, "Übernehmen", "Apply")) { _, _ ->
                                PlayEntitlement.setLicenseServerBaseUrl(
                                    activity,
                                    input.text?.toString().orEmpty()
                                ).onSuccess(onChanged).onFailure {
                                    // Unlike the two preset choices, this failure path falls back
                                    // to an invalid-address message.
                                    Toast.makeText(
                                        activity,
                                        it.message ?: UiText.detail(
                                            activity,
                                            "Ungültige Serveradresse.",
                                            "Invalid server address."
                                        ),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                            .setNegativeButton(UiText.detail(activity, "Abbrechen", "Cancel"), null)
                            .show()
                    }
                }
            }
            .setNegativeButton(UiText.detail(activity, "Abbrechen", "Cancel"), null)
            .show()
    }

    /**
     * Builds and shows the dialog for one page. Callbacks are only passed along or invoked on
     * click; none runs while the page is being built. The sources list and current are used as
     * given, while store-backed values such as multi-source mode, active IDs and the profile are
     * read fresh on each build.
     */
    fun show(
        activity: AppCompatActivity,
        sources: List<SourceProfile>,
        current: SourceProfile?,
        xtreamAccountValue: String,
        hasHiddenCategories: Boolean,
        onSelectSource: (SourceProfile) -> Unit,
        onXtreamSettings: () -> Unit,
        onAddSource: () -> Unit,
        onAddTestSource: () -> Unit,
        onEditSource: () -> Unit,
        onDeleteSource: () -> Unit,
        onRestoreHiddenCategories: () -> Unit,
        onOpenSettings: () -> Unit,
        onOpenAdvanced: () -> Unit,
        onCheckUpdate: () -> Unit,
        page: Page = Page.HOME,
        parentAccessConfirmed: Boolean = false
    ) {
        // Does nothing for a finishing or destroyed activity. This also covers delayed reentries,
        // such as the PIN callback, that arrive after the activity is gone.
        if (activity.isFinishing || activity.isDestroyed) return

        // The check runs only for the two protected pages, only when the guard reports that the
        // active child profile needs it, and only before access is confirmed. HOME and APP open
        // without it.
        if (
            !parentAccessConfirmed &&
            page in listOf(Page.CONTENT_SOURCES, Page.PROFILES_PARENTAL) &&
            ParentAccessGuard.requiresForActiveChild(activity)
        ) {
            // This method does not dismiss the current dialog before asking for the PIN, because
            // dismissActive runs only after this block.
            ParentAccessGuard.require(
                activity,
                UiText.detail(activity, "PIN-geschützt", "PIN protected")
            ) {
                // On success the guard reenters show with identical arguments and
                // parentAccessConfirmed true, which skips this block on the second pass. If the
                // PIN is not confirmed, nothing is built.
                show(
                    activity = activity,
                    sources = sources,
                    current = current,
                    xtreamAccountValue = xtreamAccountValue,
                    hasHiddenCategories = hasHiddenCategories,
                    onSelectSource = onSelectSource,
                    onXtreamSettings = onXtreamSettings,
                    onAddSource = onAddSource,
                    onAddTestSource = onAddTestSource,
                    onEditSource = onEditSource,
                    onDeleteSource = onDeleteSource,
                    onRestoreHiddenCategories = onRestoreHiddenCategories,
                    onOpenSettings = onOpenSettings,
                    onOpenAdvanced = onOpenAdvanced,
                    onCheckUpdate = onCheckUpdate,
                    page = page,
                    parentAccessConfirmed = true
                )
            }
            // Without this return, the protected page would be built immediately, before the PIN
            // is checked.
            return
        }

        // Closes the previously tracked dialog, so changing pages replaces the screen.
        dismissActive()

        // Full-screen, title-less platform theme. The no-title feature is requested here, before
        // setContentView runs near the end.
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        activeDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The activity serves as the context for every view built below.
        val context = activity
        // Reopens the dialog on another page; protected pages ask for the PIN again.
        fun openPage(target: Page) {
            // Arguments are passed by position. parentAccessConfirmed is left at its default of
            // false, so moving to a protected page checks again.
            show(
                activity,
                sources,
                current,
                xtreamAccountValue,
                hasHiddenCategories,
                onSelectSource,
                onXtreamSettings,
                onAddSource,
                onAddTestSource,
                onEditSource,
                onDeleteSource,
                onRestoreHiddenCategories,
                onOpenSettings,
                onOpenAdvanced,
                onCheckUpdate,
                target
            )
        }
        // Vertical root: the header row comes first, then the scroll area that takes the remaining
        // height.
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 22), dp(context, 18), dp(context, 22), dp(context, 18))
            setBackgroundColor(Color.parseColor(BG))
        }

        // Header row. The title column has weight 1 and takes all the width the button does not
        // need, which pushes the button to the right edge.
        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply {
                    // The settings word from UiText follows the fixed app name.
                    text = "Tivexa ${UiText.text(context, UiText.Key.SETTINGS)}"
                    textSize = 25f
                    setTextColor(Color.parseColor(TEXT))
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                })
                addView(TextView(context).apply {
                    // HOME has an empty subtitle; each other page shows its hub name.
                    text = when (page) {
                        Page.HOME -> ""
                        Page.CONTENT_SOURCES -> UiText.settingsHub(
                            context,
                            UiText.SettingsHub.CONTENT_SOURCES
                        )
                        Page.PROFILES_PARENTAL -> UiText.settingsHub(
                            context,
                            UiText.SettingsHub.PROFILES_PARENTAL
                        )
                        Page.APP -> UiText.settingsHub(context, UiText.SettingsHub.APP_LANGUAGE)
                    }
                    textSize = 12f
                    setTextColor(Color.parseColor(MUTED))
                    setPadding(0, dp(context, 3), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // On HOME the button closes the dialog; on a sub-page it rebuilds HOME, matching the
            // Back key handling further down.
            addView(
                actionButton(
                    activity,
                    if (page == Page.HOME) {
                        UiText.text(context, UiText.Key.CLOSE)
                    } else {
                        UiText.detail(context, "Zurück", "Back")
                    }
                ) {
                    if (page == Page.HOME) {
                        dialog.dismiss()
                    } else {
                        openPage(Page.HOME)
                    }
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(context, 44))
            )
        })

        // fillViewport stretches the grid to at least the visible height when there are few cards.
        // Over-scroll effects appear only when the content can actually scroll.
        val scroll = ScrollView(context).apply {
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        }
        // The chosen page's cards go into this column, either directly or through a nested
        // container that is added to it.
        val grid = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(context, 10), 0, dp(context, 18))
        }
        // Set only on HOME, to the first card. Other pages leave it null and rely on
        // firstFocusableDescendant when the dialog shows.
        var firstFocusable: View? = null

        // Hub cards. Playback and help/advanced leave settings by dismissing first and then
        // calling the caller's callback. The other three rebuild the dialog on a sub-page.
        if (page == Page.HOME) {
            // addCard returns the card view, so the first hub card becomes the initial focus
            // target.
            firstFocusable = addCard(
                activity,
                grid,
                UiText.settingsHub(context, UiText.SettingsHub.PLAYBACK),
                "›",
                ""
            ) { dismissActive(); onOpenSettings() }
            // openPage goes through show, which dismisses this dialog. For this protected page it
            // dismisses only after the PIN when one is required.
            addCard(
                activity,
                grid,
                UiText.settingsHub(context, UiText.SettingsHub.CONTENT_SOURCES),
                "›",
                ""
            ) { openPage(Page.CONTENT_SOURCES) }
            addCard(
                activity,
                grid,
                UiText.settingsHub(context, UiText.SettingsHub.PROFILES_PARENTAL),
                "›",
                ""
            ) { openPage(Page.PROFILES_PARENTAL) }
            addCard(
                activity,
                grid,
                UiText.settingsHub(context, UiText.SettingsHub.APP_LANGUAGE),
                "›",
                ""
            ) { openPage(Page.APP) }
            // The card has an empty description, so it shows a single row.
            addCard(
                activity,
                grid,
                UiText.settingsHub(context, UiText.SettingsHub.HELP_ADVANCED),
                "›",
                ""
            ) {
                // Dismissing before the callback means the caller's screen opens with no settings
                // dialog left on top.
                dismissActive()
                onOpenAdvanced()
            }
        }

        // Content sources page. Cards are split between the grid and contentContainer, and the
        // container is appended to the grid after all of its cards exist.
        if (page == Page.CONTENT_SOURCES) {
            sectionTitle(
                activity,
                grid,
                UiText.detail(context, "INHALTE & QUELLEN", "CONTENT & SOURCES")
            )
            // Multi-source mode and the active IDs are read once here. The labels below show these
            // values as of this build and do not change while the page stays open.
            val sourceStore = SourceStore(context)
            val multiSourceEnabled = sourceStore.multiSourceEnabled()
            val activeSourceIds = sourceStore.activeSourceIds()
            val contentContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            // The Categories card goes straight into the grid, above the container. An Xtream
            // source takes precedence, so the restore action is reached here only for a non-Xtream
            // source that has hidden categories.
            if ((current?.isXtream == true) || hasHiddenCategories) {
                addCard(
                    activity,
                    grid,
                    UiText.detail(context, "Kategorien", "Categories"),
                    "›",
                    ""
                ) {
                    dismissActive()
                    if (current?.isXtream == true) {
                        onXtreamSettings()
                    } else {
                        onRestoreHiddenCategories()
                    }
                }
            }
            // The mode and active-sources cards appear only with two or more sources, so a single
            // source shows neither.
            if (sources.size > 1) {
                addCard(
                    activity,
                    contentContainer,
                    UiText.detail(context, "Quellenmodus", "Source mode"),
                    if (multiSourceEnabled) {
                        UiText.detail(context, "Mehrere", "Multiple")
                    } else {
                        UiText.detail(context, "Eine", "Single")
                    },
                    if (multiSourceEnabled) {
                        UiText.detail(
                            context,
                            "Mehrere Quellen können aktiv bleiben und direkt gewechselt werden. Angezeigt wird immer die aktuell geöffnete Quelle.",
                            "Multiple sources can stay active and be switched directly. Tivexa shows the currently opened source."
                        )
                    } else {
                        UiText.detail(
                            context,
                            "Genau eine Quelle ist aktiv. Beim Wechsel wird die bisherige Quelle automatisch deaktiviert.",
                            "Exactly one source is active. Switching automatically deactivates the previous source."
                        )
                    }
                ) {
                    // Both branches close this dialog first and then open the matching source
                    // dialog.
                    dialog.dismiss()
                    if (multiSourceEnabled) {
                        SourceManagerDialog.show(activity) { }
                    } else {
                        MultiSourceDialogs.chooseSingleSource(
                            activity = activity,
                            sourceStore = sourceStore
                        ) {
                            dialog.dismiss()
                        }
                    }
                }
                // The active-sources card exists only in multi-source mode.
                if (multiSourceEnabled) {
                    // The value is the active count over the total; for example, 2 active out of 3
                    // sources shows "2 / 3".
                    addCard(
                        activity,
                        contentContainer,
                        UiText.detail(context, "Aktive Quellen", "Active sources"),
                        "${activeSourceIds.size} / ${sources.size}",
                        UiText.detail(
                            context,
                            "Wähle, welche hinterlegten Quellen aktiv bleiben sollen.",
                            "Choose which configured sources should stay active."
                        )
                    ) {
                        dialog.dismiss()
                        // The action is built from the IDs read at page build time and is invoked
                        // immediately.
                        ActiveSourcesDialogAction(activeSourceIds, sources, activity, dialog, sourceStore)()
                    }
                }
            }
            // With no sources at all, a single setup card replaces the list and calls onAddSource.
            if (sources.isEmpty()) addCard(
                activity,
                contentContainer,
                UiText.detail(context, "Noch keine Quelle", "No source configured"),
                UiText.detail(context, "Einrichten", "Set up"),
                UiText.detail(
                    context,
                    "Füge eine M3U- oder Xtream-Quelle hinzu, um Tivexa zu verwenden.",
                    "Add an M3U or Xtream source to use Tivexa."
                )
            ) { dismissActive(); onAddSource() }
            else sources.forEach { source ->
                val selected = source.id == current?.id
                // A source counts as selected when its id equals the current one, so none is
                // selected while current is null. activeInMix means its id is among the stored
                // active IDs.
                val activeInMix = source.id in activeSourceIds
                // The type word is substituted for %1 in each description below.
                val type = if (source.isXtream) "Xtream" else "M3U"
                addCard(
                    activity,
                    contentContainer,
                    source.name,
                    when {
                        // The value follows this precedence: open, then active, then inactive.
                        selected -> UiText.detail(context, "Geöffnet", "Open")
                        activeInMix -> UiText.detail(context, "Aktiv", "Active")
                        else -> UiText.detail(context, "Inaktiv", "Inactive")
                    },
                    when {
                        selected -> UiText.detail(
                            context,
                            "%1-Quelle • aktuell geöffnet",
                            "%1 source • currently open"
                        ).replace("%1", type)
                        activeInMix -> UiText.detail(
                            context,
                            "%1-Quelle • aktiv • auswählen zum Öffnen",
                            "%1 source • active • select to open"
                        ).replace("%1", type)
                        // The description has one case more than the value: with multi-source on,
                        // an inactive source says that selecting it will activate it.
                        multiSourceEnabled -> UiText.detail(
                            context,
                            "%1-Quelle • inaktiv • auswählen aktiviert und öffnet sie",
                            "%1 source • inactive • selecting activates and opens it"
                        ).replace("%1", type)
                        else -> UiText.detail(
                            context,
                            "%1-Quelle • auswählen, um zu wechseln",
                            "%1 source • select to switch"
                        ).replace("%1", type)
                    },
                    selected
                ) {
                    // Clicks follow the same precedence. In multi-source mode an inactive source
                    // runs activateForOpening first, so it is already active when onSelectSource
                    // opens it.
                    when {
                        selected -> dialog.dismiss()
                        activeInMix -> { dialog.dismiss(); onSelectSource(source) }
                        multiSourceEnabled -> {
                            sourceStore.activateForOpening(source.id)
                            dialog.dismiss()
                            onSelectSource(source)
                        }
                        else -> MultiSourceDialogs.chooseSingleSource(
                            activity = activity,
                            sourceStore = sourceStore,
                            selectSourceId = source.id
                        ) {
                            // In single mode the switch goes through the chooser with this source
                            // preselected. This dialog closes and the source opens only when the
                            // chooser calls back.
                            dialog.dismiss()
                            onSelectSource(source)
                        }
                    }
                }
            }
            // current?.isXtream == true also proves current is not null, so current.id needs no
            // null check inside this block.
            if (current?.isXtream == true) {
                addCard(
                    activity,
                    contentContainer,
                    UiText.detail(context, "Xtream-Konto & Inhalte", "Xtream account & content"),
                    xtreamAccountValue,
                    UiText.detail(
                        context,
                        "Fehlen Sender? Wähle weitere Anbieter-Kategorien unter Xtream-Konto & Inhalte → Kategorien & Filter.",
                        "Missing channels? Select more provider categories in Xtream account & content → Categories & filters."
                    )
                ) { dismissActive(); onXtreamSettings() }
                // The profile and the Xtream preferences are read once for the labels. Both Xtream
                // cards send the user to the Xtream settings to make changes.
                val profile = ProfileStore(context).activeProfile()
                val preferences = sourceStore.xtreamContentPreferences(current.id)
                addCard(
                    activity,
                    contentContainer,
                    UiText.settingsExtra(context, UiText.SettingsExtra.ADULT_CONTENT),
                    when {
                        // A child profile takes precedence over the stored preference, so the
                        // value reads as PIN protected even when hideAdult is false.
                        profile.isChild -> UiText.detail(context, "PIN-geschützt", "PIN protected")
                        preferences.hideAdult -> UiText.detail(context, "Inaktiv", "Inactive")
                        else -> UiText.detail(context, "Aktiv", "Active")
                    },
                    when {
                        profile.isChild -> UiText.detail(
                            context,
                            "Erwachseneninhalte sind im Kinderprofil gesperrt.",
                            "Adult content is locked in a child profile."
                        )
                        preferences.hideAdult -> UiText.detail(
                            context,
                            "Ausgeblendet • auswählen, um Erwachseneninhalte anzuzeigen.",
                            "Hidden • select to show content for adults."
                        )
                        else -> UiText.detail(
                            context,
                            "Sichtbar • auswählen, um Erwachseneninhalte auszublenden.",
                            "Visible • select to hide content for adults."
                        )
                    }
                ) { dismissActive(); onXtreamSettings() }
            }
            // The manage section always appears with the two add cards. The edit,
            // hidden-categories and delete cards depend on a current source.
            sectionTitle(context, contentContainer, UiText.detail(context, "QUELLE VERWALTEN", "MANAGE SOURCE"))
            addCard(
                activity,
                contentContainer,
                UiText.detail(context, "Neue Quelle hinzufügen", "Add source"),
                "+",
                UiText.detail(context, "Eine weitere M3U- oder Xtream-Quelle einrichten.", "Set up another M3U or Xtream source.")
            ) { dismissActive(); onAddSource() }
            // This second add card starts the test-source flow instead of the normal add flow.
            addCard(
                activity,
                contentContainer,
                UiText.detail(context, "Quelle hinzufügen", "Add source"),
                "Test M3U",
                ""
            ) { dismissActive(); onAddTestSource() }
            if (current != null) {
                addCard(
                    activity,
                    contentContainer,
                    UiText.detail(context, "Aktuelle Quelle bearbeiten", "Edit current source"),
                    current.name,
                    UiText.detail(context, "Name, Server, Zugangsdaten oder Playlist-Adresse ändern.", "Change name, server, credentials or playlist address.")
                ) { dismissActive(); onEditSource() }
                // Appears only when hidden categories exist, even though a current source is
                // present.
                if (hasHiddenCategories) addCard(
                    activity,
                    contentContainer,
                    UiText.detail(context, "Ausgeblendete Kategorien", "Hidden categories"),
                    UiText.detail(context, "Verwalten", "Manage"),
                    UiText.detail(context, "Zuvor ausgeblendete Kategorien wieder sichtbar machen.", "Make previously hidden categories visible again.")
                ) { dismissActive(); onRestoreHiddenCategories() }
                // The current source's name is inserted into the description, so the target is
                // visible before deleting.
                addCard(
                    activity,
                    contentContainer,
                    UiText.detail(context, "Aktuelle Quelle löschen", "Delete current source"),
                    UiText.detail(context, "Löschen", "Delete"),
                    UiText.detail(context, "Entfernt %1 aus Tivexa.", "Removes %1 from Tivexa.").replace("%1", current.name)
                ) { dismissActive(); onDeleteSource() }
            }
            // Added last, so its cards follow the section title and the Categories card.
            grid.addView(contentContainer)
        }

        // Profiles page: a section title, a profile-manager card showing the active profile's
        // name, and the switch between shared and per-profile source selection.
        if (page == Page.PROFILES_PARENTAL) {
            sectionTitle(
                activity,
                grid,
                UiText.settingsHub(context, UiText.SettingsHub.PROFILES_PARENTAL)
            )
            val activeProfile = ProfileStore(context).activeProfile()
            addCard(
                activity,
                grid,
                UiText.settingsHub(context, UiText.SettingsHub.PROFILES_PARENTAL),
                activeProfile.name,
                ""
            ) {
                dismissActive()
                ProfileManagerDialog.show(activity)
            }
            // Read once, so the value and the description stay fixed for this build of the page.
            val sharedSourceSelection =
                ProfileSourceSelection.sharedForAllProfiles(context)
            addCard(
                activity,
                grid,
                UiText.detail(context, "Quellen für Profile", "Sources for profiles"),
                if (sharedSourceSelection) {
                    UiText.detail(context, "Gemeinsam", "Shared")
                } else {
                    UiText.detail(context, "Pro Profil", "Per profile")
                },
                if (sharedSourceSelection) {
                    UiText.detail(
                        context,
                        "Alle Profile verwenden dieselbe aktive IPTV-Quelle.",
                        "All profiles use the same active IPTV source."
                    )
                } else {
                    UiText.detail(
                        context,
                        "Jedes Profil merkt sich seine eigene aktive IPTV-Quelle.",
                        "Each profile remembers its own active IPTV source."
                    )
                }
            ) {
                // The dialog closes before the action runs, and the action also receives the
                // closed dialog.
                dialog.dismiss()
                SharedSourceDialogAction(activity, sharedSourceSelection, dialog)()
            }
        }

        // App page. The license cards appear first when purchases are available, followed by
        // metadata, language, history and version.
        if (page == Page.APP) {
            sectionTitle(context, grid, "APP")
            // When PlayPurchase reports that purchases are unavailable, the whole license block is
            // left out.
            if (PlayPurchase.isAvailable) {
                // Constant in this build: the Direct (website) variant is always used.
                val usesPlayBilling = !"".isBlank()
                // The override card appears only when PlayEntitlement allows the server to be
                // changed.
                if (PlayEntitlement.licenseServerOverrideAvailable()) {
                    // Filled by onValueReady while the card is built, so the selector's success
                    // callback can write the new URL into the value label without rebuilding the
                    // page.
                    var infoView: TextView? = null
                    addCard(
                        activity,
                        grid,
                        UiText.detail(context, "Lizenzserver (Test)", "License server (test)"),
                        PlayEntitlement.licenseServerBaseUrl(context),
                        UiText.detail(
                            context,
                            "Nur in dieser Staging-App verfügbar. Produktion, Testserver oder eine eigene HTTPS-Adresse wählen. Paket: %1",
                            "Available only in this staging app. Choose production, test server or a custom HTTPS address. Package: %1"
                        ).replace("%1", activity.packageName),
                        onValueReady = { infoView = it }
                    ) {
                        // Unlike most cards, this one leaves the settings dialog open, so the
                        // updated label is visible right away.
                        showLicenseServerSelector(activity) { url ->
                            infoView?.text = url
                        }
                    }
                }
                // Same capture for the status label. The purchase and restore callbacks
                // refresh it from PlayEntitlement.statusLabel.
                var productInfoView: TextView? = null
                // The value shows the current entitlement status, and the description depends on
                // the billing mode.
                addCard(
                    activity,
                    grid,
                    UiText.detail(
                        context,
                        "Tivexa Vollversion",
                        "Tivexa Full Version"
                    ),
                    PlayEntitlement.statusLabel(context),
                    if (usesPlayBilling) {
                        UiText.detail(
                            context,
                            "5 Tage kostenlos testen. Danach dauerhaft mit einem einmaligen Google-Play-Kauf freischalten. Kein Abo.",
                            "Try Tivexa free for 5 days, then unlock it permanently with a one-time Google Play purchase. No subscription."
                        )
                    } else {
                        UiText.detail(
                            context,
                            "5 Tage kostenlos testen. Danach dauerhaft über vendor.example freischalten. Einmaliger Kauf, kein Abo.",
                            "Try Tivexa free for 5 days, then unlock it permanently through vendor.example. One-time purchase, no subscription."
                        )
                    },
                    onValueReady = { productInfoView = it }
                ) {
                    // The dialog closes before the purchase flow starts. The status label is
                    // refreshed only through the onChanged callback.
                    dialog.dismiss()
                    PlayPurchase.open(
                        activity = activity,
                        onChanged = {
                            productInfoView?.text = PlayEntitlement.statusLabel(activity)
                        }
                    )
                }
                // Title, value and description all follow the billing mode. The restore action
                // runs with the dialog still open, so the refreshed status appears in place.
                addCard(
                    activity,
                    grid,
                    if (usesPlayBilling) {
                        UiText.settingsExtra(context, UiText.SettingsExtra.RESTORE_PURCHASE)
                    } else {
                        UiText.detail(
                            context,
                            "Direct-Lizenz wiederherstellen",
                            "Restore Direct license"
                        )
                    },
                    if (usesPlayBilling) "↻" else "vendor.example",
                    if (usesPlayBilling) {
                        ""
                    } else {
                        UiText.detail(
                            context,
                            "Öffnet die Wiederherstellung auf vendor.example und verknüpft eine vorhandene Vollversion mit diesem Gerät.",
                            "Opens recovery on vendor.example and links an existing Full Version to this device."
                        )
                    }
                ) {
                    PlayPurchase.restore(activity) {
                        productInfoView?.text = PlayEntitlement.statusLabel(activity)
                    }
                }
                // The diagnostics card appears only in the billing variant. Its value follows this
                // precedence: proof valid, then proof present, then proof missing.
                if (usesPlayBilling) {
                    val diagnostics = PlayEntitlement.diagnostics(context)
                    addCard(
                        activity,
                        grid,
                        UiText.detail(context, "Lizenzdiagnose (Test)", "License diagnostics (test)"),
                        if (diagnostics.recoveryProofValid) {
                            "Recovery-Proof ✓"
                        } else if (diagnostics.recoveryProofPresent) {
                            "Recovery-Proof ✕"
                        } else {
                            UiText.detail(context, "Proof fehlt", "Proof missing")
                        },
                        UiText.detail(
                            context,
                            "Zeigt nur nicht-sensitive Lizenzdaten und erlaubt einen Cache-Test. Kauf-Token, Payload und Signatur werden nie angezeigt.",
                            "Shows only non-sensitive license data and allows a cache test. Purchase token, payload and signature are never displayed."
                        )
                    ) { LicenseDiagnosticsAction(activity)() }
                }
            }
            // The metadata settings card appears only when a source is open.
            if (current != null) {
                addCard(
                    activity,
                    grid,
                    UiText.detail(context, "Metadaten & Empfehlungen", "Metadata & recommendations"),
                    if (DiscoverySettings(context).tmdbEnabled) {
                        "TMDB ✓"
                    } else {
                        UiText.detail(context, "Optional", "Optional")
                    },
                    UiText.detail(
                        context,
                        "Optionalen TMDB-Zugang für Beschreibungen, Bewertungen, Genres, Cast und Trailer verwalten.",
                        "Manage the optional TMDB connection for descriptions, ratings, genres, cast and trailers."
                    )
                ) { dismissActive(); DiscoverySettingsDialog.show(activity) }
            }
            // The value is the display name of the current interface language.
            addCard(
                activity,
                grid,
                UiText.text(context, UiText.Key.LANGUAGE),
                LanguageManager.displayName(context),
                UiText.detail(context, "Sprache der Tivexa-Oberfläche ändern.", "Change the language of the Tivexa interface.")
            ) {
                // The dialog closes, and then the language action runs with that dialog.
                dialog.dismiss()
                LanguageSelectAction(dialog, activity)()
            }
            // The description limits clearing to the active profile; the action itself receives
            // the closed dialog.
            addCard(
                activity,
                grid,
                UiText.detail(context, "Wiedergabeverlauf", "Viewing history"),
                UiText.detail(context, "Löschen", "Clear"),
                UiText.detail(
                    context,
                    "Entfernt „Weiterschauen“, zuletzt gesehene Inhalte und gespeicherte Wiedergabepositionen nur für das aktive Profil.",
                    "Removes Continue Watching, recently viewed items and saved playback positions for the active profile only."
                )
            ) { dialog.dismiss(); ClearViewingHistoryAction(activity, dialog)() }
            // Read-only card. The empty handler makes selecting it do nothing, while it still
            // takes focus like the other cards.
            addCard(
                context,
                grid,
                "Version",
                "3.0.49-staging",
                UiText.detail(context, "Installierte Tivexa-Version.", "Installed Tivexa version.")
            ) { }
        }

        // The grid spans the width and grows with its cards.
        scroll.addView(grid, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 gives the scroll area all the height left under the header.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        dialog.setContentView(root)
        // Consumes every Back event, both down and up, so the dialog never handles Back on its
        // own. The action runs once, on a non-cancelled ACTION_UP. Other keys return false and
        // keep their default handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && run {
                if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                    // Same rule as the header button: HOME closes the dialog, and a sub-page
                    // rebuilds HOME.
                    if (page == Page.HOME) {
                        dialog.dismiss()
                    } else {
                        openPage(Page.HOME)
                    }
                }
                true
            }
        }
        // Clears the reference only if it still points at this dialog, so a late dismissal of an
        // older dialog cannot drop the reference to a newer one.
        dialog.setOnDismissListener { if (activeDialog === dialog) activeDialog = null }
        // Window settings and initial focus are applied once the dialog is showing, when its
        // window and views exist.
        dialog.setOnShowListener {
            dialog.window?.apply {
                // The dialog fills the screen. The bar colors match the background so the panel has
                // no visible edge.
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Keeps the screen on while settings are open.
                addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                statusBarColor = Color.parseColor(BG)
                navigationBarColor = Color.parseColor(BG)
            }
            (firstFocusable ?: firstFocusableDescendant(grid))?.requestFocus()
        }
        dialog.show()
        // The full-size layout is set right after show as well as in the show listener; both set
        // full width and height.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Adds a small, bold, letter-spaced label in the accent color. Its top margin is larger than
     * its bottom margin, so it sits closer to the cards that follow.
     */
    private fun sectionTitle(activity: AppCompatActivity, parent: LinearLayout, text: String) {
        val context = activity
        parent.addView(TextView(context).apply {
            this.text = text
            textSize = 11f
            setTextColor(Color.parseColor(ACCENT))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            letterSpacing = 0.08f
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(context, 14)
            bottomMargin = dp(context, 8)
        })
    }

    /**
     * Builds one focusable card: a row with the title taking the free width and the value at the
     * end, plus an optional description of at most three lines. The card is appended to parent
     * with a bottom gap and returned. selected gives it an accent border even without focus.
     * onValueReady receives the value TextView during building, before the card is attached, so
     * callers can keep it and change the value later.
     */
    private fun addCard(activity: AppCompatActivity, parent: LinearLayout, title: String, value: String, description: String, selected: Boolean = false, onValueReady: ((TextView) -> Unit)? = null, onClick: () -> Unit): View {
        val context = activity
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 16), dp(context, 13), dp(context, 16), dp(context, 13))
            // The card starts with the unfocused background, and the focus listener swaps it
            // later, so focus state is not tracked anywhere else.
            background = cardBackground(context, false, selected)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
            // A new drawable is built on every focus change, and the card's selected flag is kept.
            setOnFocusChangeListener { v, focused -> v.background = cardBackground(activity, focused, selected) }
        }
        card.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Zero width with weight 1 lets the title take all the space the value does not use.
            addView(TextView(context).apply { text = title; textSize = 15f; setTextColor(Color.parseColor(TEXT)); setTypeface(typeface, android.graphics.Typeface.BOLD) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                text = value
                textSize = 13f
                setTextColor(Color.parseColor(ACCENT))
                gravity = Gravity.END
                onValueReady?.invoke(this)
            })
        })
        // A blank description adds no line, so cards that pass "" stay single-row.
        if (description.isNotBlank()) card.addView(TextView(context).apply { text = description; textSize = 11.5f; setTextColor(Color.parseColor(MUTED)); setPadding(0, dp(context, 5), 0, 0); maxLines = 3 })
        parent.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(context, 9) })
        return card
    }
    /**
     * Header button with a rounded panel background that is clickable and focusable. It has no
     * focus listener, so its background stays the same when focused.
     */
    private fun actionButton(activity: AppCompatActivity, text: String, onClick: () -> Unit): TextView {
        val context = activity
        return TextView(context).apply {
            this.text = text
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor(TEXT))
            setPadding(dp(context, 16), 0, dp(context, 16), 0)
            background = roundedBackground(context, PANEL, BORDER, 14)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }
    /**
     * Focus wins over selection for the fill color. The border uses the accent when focused or
     * selected and the border color otherwise. For example, a selected card that gains focus gets
     * the focus fill and keeps the accent border.
     */
    private fun cardBackground(context: Context, focused: Boolean, selected: Boolean) = roundedBackground(context, if (focused) PANEL_FOCUS else if (selected) "#172432" else PANEL, if (focused || selected) ACCENT else BORDER, 16)
    /**
     * Builds a new rounded drawable with a 1 dp stroke. The corner radius is given in dp and
     * converted through dp.
     */
    private fun roundedBackground(context: Context, fillColor: String, strokeColor: String, radiusDp: Int) = GradientDrawable().apply {
        setColor(Color.parseColor(fillColor))
        cornerRadius = dp(context, radiusDp).toFloat()
        setStroke(dp(context, 1), Color.parseColor(strokeColor))
    }
    /**
     * Scales by display density and truncates toward zero. For example, 13 dp at density 1.5 is
     * 19.5, giving 19 px, and 22 dp at density 2.0 gives 44 px.
     */
    internal fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()
}
