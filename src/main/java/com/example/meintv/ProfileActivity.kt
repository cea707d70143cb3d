/*
 * Shows the profile picker: a scrolling column of profile cards laid out in rows, plus an add
 * button, and lets the user open, rename, configure or delete profiles. onCreate builds the fixed
 * layout once through buildUi, then renderProfiles rebuilds every card from ProfileStore. Each
 * dialog that changes the store calls renderProfiles again, so cards, status labels and the add
 * button stay current. Access is checked in layers: the family lock through ParentAccessGuard
 * first, then a per-profile PIN checked by store.verifyPin, and child profiles skip both when
 * opened. D-pad key listeners on cards and action buttons set the focus path for remote
 * navigation, and choosing a profile starts MainActivity and finishes this screen.
 */
package com.example.meintv

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class ProfileActivity : AppCompatActivity() {
    /**
     * Created in onCreate before any rendering. Every click handler and dialog below reads it, so
     * nothing may call renderProfiles before onCreate has assigned it.
     */
    internal lateinit var store: ProfileStore

    /**
     * Holds only the profile rows. renderProfiles clears and refills it, while the title texts and
     * the add button built by buildUi stay in place.
     */
    private lateinit var listHost: LinearLayout
    /**
     * Target of the D-pad down and right fallbacks in bindActionNavigation. Its enabled state,
     * alpha and text are reset on every renderProfiles.
     */
    private lateinit var addProfileButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back handled through the dispatcher finishes the activity instead of running the default
        // handling.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            },
        )
        // renderProfiles needs both the store and listHost, so it must run after the store is
        // created and buildUi has made listHost.
        store = ProfileStore(this)
        buildUi()
        renderProfiles()
        // Runs after buildUi has called setContentView, so window.decorView already holds the
        // profile layout.
        PerfMetrics.installOverlay(this)
        PerfMetrics.endAfterNextDraw(window.decorView, "App start")
    }

    override fun onResume() {
        super.onResume()
        val active = this
        // The callback is wrapped in runOnUiThread, so enforce runs on the UI thread whatever
        // thread PlayEntitlement calls back on.
        PlayEntitlement.initialize(this) {
            active.runOnUiThread { PlayLicenseGate.enforce(active) }
        }
        // Also enforced at once on every resume, without waiting for the initialize callback.
        PlayLicenseGate.enforce(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Zurück-Taste schließt die Profilauswahl.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        // Returning true above consumes BACK, so only keys other than BACK reach the default
        // handling here.
        return super.onKeyDown(keyCode, event)
    }

    private fun buildUi() {
        // Orientation picks smaller paddings and text sizes throughout buildUi. For example,
        // horizontal padding is 18 dp in portrait and 54 dp in landscape.
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val horizontalPadding = dp(if (portrait) 18 else 54)

        // isFillViewport stretches root to at least the visible height. The cleared clipping
        // flags, repeated on root, listHost and each row, let focused cards, which are scaled to
        // 1.025 and raised by elevation, draw past their parents' bounds.
        val scroll = ScrollView(this).apply {
            setBackgroundResource(R.drawable.profile_screen_bg)
            isFillViewport = true
            clipToPadding = false
            clipChildren = false
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            clipChildren = false
            clipToPadding = false
            setPadding(horizontalPadding, if (portrait) dp(32) else dp(46), horizontalPadding, dp(46))
        }
        root.addView(
            TextView(this).apply {
                text = "Tivexa"
                textSize = if (portrait) 15f else 16f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.rgb(74, 167, 255))
                gravity = Gravity.CENTER
                letterSpacing = 0.08f
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        root.addView(
            TextView(this).apply {
                text = UiText.detail(this@ProfileActivity, "Wer schaut gerade?", "Who is watching?")
                textSize = if (portrait) 29f else 36f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(0, dp(5), 0, 0)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        root.addView(
            TextView(this).apply {
                text = UiText.detail(
                    this@ProfileActivity,
                    "Wähle ein Profil, um mit deinen persönlichen Inhalten fortzufahren.",
                    "Choose a profile to continue with your personal content.",
                )
                textSize = if (portrait) 13f else 14f
                setTextColor(Color.rgb(161, 181, 199))
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(8), dp(12), dp(if (portrait) 24 else 32))
                maxLines = 3
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        // Left empty here; renderProfiles fills it with rows of cards once buildUi has returned.
        listHost = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        root.addView(
            listHost,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        addProfileButton = Button(this).apply {
            id = View.generateViewId()
            // This text is replaced in renderProfiles, which may add a lock glyph; it only shows
            // until the first render.
            text = "＋  ${UiText.detail(this@ProfileActivity, "Profil hinzufügen", "Add profile")}"
            isAllCaps = false
            textSize = 14.5f
            setTextColor(Color.WHITE)
            background = roundedBackground(
                fill = Color.rgb(14, 27, 39),
                stroke = Color.rgb(55, 79, 101),
                radiusDp = 18,
            )
            // Adding a profile goes only through the family lock check, not a per-profile PIN,
            // because there is no profile to take a PIN from yet. Passing null to showNameDialog
            // selects add mode.
            setOnClickListener {
                runFamilyProtected(
                    UiText.detail(
                        this@ProfileActivity,
                        "Zum Hinzufügen eines Profils ist der Eltern-PIN erforderlich.",
                        "The parent PIN is required to add a profile.",
                    ),
                ) {
                    showNameDialog(null)
                }
            }
            // Focus swaps in a new drawable with brighter colors and a 2 dp stroke and enlarges
            // the button by 2.5 percent. Losing focus restores the base drawable and scale.
            setOnFocusChangeListener { view, hasFocus ->
                view.background = roundedBackground(
                    fill = if (hasFocus) Color.rgb(23, 59, 86) else Color.rgb(14, 27, 39),
                    stroke = if (hasFocus) Color.rgb(102, 199, 255) else Color.rgb(55, 79, 101),
                    radiusDp = 18,
                    strokeWidth = if (hasFocus) 2 else 1,
                )
                view.scaleX = if (hasFocus) 1.025f else 1f
                view.scaleY = if (hasFocus) 1.025f else 1f
            }
        }
        // The button is full width in portrait and a fixed 292 dp in landscape, and always 50 dp
        // tall.
        val addParams = LinearLayout.LayoutParams(
            if (portrait) LinearLayout.LayoutParams.MATCH_PARENT else dp(292),
            dp(50),
        ).apply {
            topMargin = dp(16)
        }
        root.addView(addProfileButton, addParams)

        scroll.addView(root)
        setContentView(scroll)
    }

    /**
     * Rebuilds all profile rows from the store. It runs from onCreate and after each change made
     * in a dialog, and it may switch the active profile as a side effect.
     */
    internal fun renderProfiles() {
        listHost.removeAllViews()
        val profiles = store.profiles()
        // The "default" profile is hidden once any other profile exists and is shown only when it
        // is the sole one. For example, profiles [default, A, B] show A and B, [default] shows
        // default, and an empty store shows no cards.
        val visibleProfiles = profiles.filter { it.id != "default" }
        val selectableProfiles = visibleProfiles.ifEmpty { profiles }
        // Sobald eigene Profile existieren, wird statt des Standardprofils das erste davon aktiv.
        if (visibleProfiles.isNotEmpty() && store.activeProfileId() == "default") {
            store.select(visibleProfiles.first().id)
        }
        // Read again after the possible select above, so the highlight and the focus target follow
        // the newly active profile.
        val activeId = store.activeProfileId()
        // The first card built. It is used for focus only when no card matches the active id.
        var focusCandidate: View? = null
        var activeFocusCandidate: View? = null
        // chunked splits the list into rows of profileColumnCount cards. For example, 5 profiles
        // with 2 columns give rows of 2, 2 and 1, and the row gravity centers the last, shorter
        // row.
        selectableProfiles
            .chunked(profileColumnCount())
            .forEach { rowItems ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    clipChildren = false
                    clipToPadding = false
                }
                // Card width depends only on orientation: 172 dp in portrait and 198 dp in
                // landscape, plus 6 dp margins on each side.
                val itemWidth = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    dp(172)
                } else {
                    dp(198)
                }
                rowItems.forEach { profile ->
                    val card = buildProfileCard(profile, profile.id == activeId)
                    if (focusCandidate == null) {
                        focusCandidate = card
                    }
                    if (profile.id == activeId) {
                        activeFocusCandidate = card
                    }
                    val params = LinearLayout.LayoutParams(
                        itemWidth,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        marginStart = dp(6)
                        marginEnd = dp(6)
                        bottomMargin = dp(12)
                    }
                    row.addView(card, params)
                }
                listHost.addView(
                    row,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        topMargin = dp(4)
                    },
                )
            }

        // The limit counts all stored profiles, including "default", not just the visible cards.
        addProfileButton.isEnabled = profiles.size < ProfileStore.MAX_PROFILES
        addProfileButton.alpha = if (addProfileButton.isEnabled) 1f else 0.45f
        addProfileButton.text = buildString {
            append("＋  ")
            // The lock glyph appears exactly when the add click will go through
            // ParentAccessGuard.require in runFamilyProtected.
            if (store.familyLockEnabled()) append("🔒  ")
            append(UiText.detail(this@ProfileActivity, "Profil hinzufügen", "Add profile"))
        }

        (activeFocusCandidate ?: focusCandidate)?.let { candidate ->
            candidate.post {
                if (!isFinishing && !isDestroyed) {
                    candidate.requestFocus()
                }
            }
        }
    }

    /**
     * Builds one focusable card with an avatar, the name, a status line and a row of Edit and
     * Options buttons, plus Delete for every profile except "default". Key listeners wire D-pad
     * moves between the card and these buttons.
     */
    private fun buildProfileCard(profile: UserProfile, active: Boolean): View {
        val portraitCard = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val card = LinearLayout(this).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            isFocusable = true
            minimumHeight = dp(if (portraitCard) 184 else 168)
            setPadding(dp(12), dp(14), dp(12), dp(11))
            // The focus listener rebuilds this background with the same active flag, so an active
            // card keeps its highlight after focus leaves.
            background = profileCardBackground(active, focused = false)
            contentDescription = profile.name
            setOnClickListener { selectProfile(profile) }
            setOnFocusChangeListener { view, hasFocus ->
                view.background = profileCardBackground(active, hasFocus)
                view.scaleX = if (hasFocus) 1.025f else 1f
                view.scaleY = if (hasFocus) 1.025f else 1f
                view.elevation = if (hasFocus) dp(10).toFloat() else 0f
            }
        }

        val avatarSize = dp(70)
        // The avatar has its own click listener, so tapping it opens the profile just as tapping
        // the card does.
        val avatarView = TextView(this).apply {
            text = profile.initials
            textSize = if (portraitCard) 24f else 26f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            // Child color wins over active color, so an active child profile still gets the green
            // fill.
            background = ovalBackground(
                fill = when {
                    profile.isChild -> Color.rgb(31, 101, 78)
                    active -> Color.rgb(33, 104, 160)
                    else -> Color.rgb(37, 52, 68)
                },
            )
            // The name is inserted by a plain text replace of the %s placeholder.
            contentDescription = UiText.detail(
                this@ProfileActivity,
                "Profil %s öffnen",
                "Open profile %s",
            ).replace("%s", profile.name)
            setOnClickListener { selectProfile(profile) }
        }
        card.addView(avatarView, LinearLayout.LayoutParams(avatarSize, avatarSize))

        card.addView(
            TextView(this).apply {
                text = profile.name
                textSize = if (portraitCard) 15.5f else 16f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                maxLines = 1
                setPadding(0, dp(9), 0, 0)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        // Child profiles never show the parent-PIN label, in line with selectProfile, which opens
        // child profiles without the family lock check.
        val familyLock = store.familyLockEnabled() && !profile.isChild
        // The first matching case wins: child, then family lock, then active, then own PIN. An
        // active profile with a PIN and no family lock shows "Active", and a profile matching none
        // shows an empty line that minHeight still keeps 22 dp tall.
        val status = when {
            profile.isChild -> UiText.detail(this, "Kinderprofil • FSK %d", "Kids • age %d").format(profile.maxAge)
            familyLock -> "🔒 ${UiText.detail(this, "Eltern-PIN", "Parent PIN")}"
            active -> UiText.detail(this, "Aktiv", "Active")
            profile.hasPin -> UiText.detail(this, "PIN geschützt", "PIN protected")
            else -> ""
        }
        card.addView(
            TextView(this).apply {
                text = status
                textSize = 10.5f
                setTextColor(
                    if (profile.isChild) {
                        Color.rgb(126, 220, 160)
                    } else {
                        Color.rgb(126, 188, 236)
                    },
                )
                gravity = Gravity.CENTER
                minHeight = dp(22)
                setPadding(0, dp(4), 0, dp(3))
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        val actions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val editButton = compactAction(
            label = UiText.detail(this, "Bearbeiten", "Edit"),
        ) {
            // Each action looks the profile up again by id, so the dialog gets the stored state
            // rather than the copy captured when the card was built, falling back to that copy
            // only if the lookup returns null.
            runProtected(profile) { showNameDialog(store.profile(profile.id) ?: profile) }
        }
        val optionsButton = compactAction(
            label = UiText.detail(this, "Optionen", "Options"),
        ) {
            runProtected(profile) { showProfileSettings(store.profile(profile.id) ?: profile) }
        }
        // The "default" profile gets no Delete button, so its action row has two buttons instead
        // of three.
        val deleteButton = if (profile.id != "default") {
            compactAction(
                label = UiText.detail(this, "Löschen", "Delete"),
            ) {
                runProtected(profile) { confirmDelete(store.profile(profile.id) ?: profile) }
            }
        } else {
            null
        }

        // Zero width with weight 1 splits the row evenly between the buttons, with 4 dp gaps
        // between neighbours.
        actions.addView(
            editButton,
            LinearLayout.LayoutParams(0, dp(35), 1f).apply { marginEnd = dp(4) },
        )
        actions.addView(
            optionsButton,
            LinearLayout.LayoutParams(0, dp(35), 1f).apply {
                marginStart = dp(4)
                if (deleteButton != null) marginEnd = dp(4)
            },
        )
        deleteButton?.let { button ->
            actions.addView(
                button,
                LinearLayout.LayoutParams(0, dp(35), 1f).apply { marginStart = dp(4) },
            )
        }
        // D-pad down from the card always moves to Edit instead of leaving the choice to the
        // framework focus search.
        card.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                editButton.requestFocus()
                true
            } else {
                false
            }
        }
        // Left and right move along Edit, Options and Delete. Moving left out of the row returns
        // to the card, and moving right out of it goes to the add button.
        bindActionNavigation(card, editButton, previous = null, next = optionsButton)
        bindActionNavigation(card, optionsButton, previous = editButton, next = deleteButton)
        deleteButton?.let { button ->
            bindActionNavigation(card, button, previous = optionsButton, next = null)
        }

        card.addView(
            actions,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(4) },
        )
        return card
    }

    /**
     * Gives a button fixed D-pad targets: up returns to its card, down jumps to the add button,
     * left goes to previous or else the card, and right goes to next or else the add button. Only
     * ACTION_DOWN events for these four keys are consumed; key-up events and other keys return
     * false and fall through to default handling.
     */
    private fun bindActionNavigation(
        card: LinearLayout,
        button: Button,
        previous: Button?,
        next: Button?,
    ) {
        button.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    card.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    addProfileButton.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    (previous ?: card).requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    (next ?: addProfileButton).requestFocus()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Builds the small Edit, Options and Delete buttons used in a card's action row, each running
     * its action on click.
     */
    private fun compactAction(label: String, action: () -> Unit): Button {
        return Button(this).apply {
            text = label
            textSize = 10.5f
            isAllCaps = false
            // Both minimum widths are cleared, so only the weighted zero-width layout params
            // decide the button width.
            minWidth = 0
            minimumWidth = 0
            setPadding(dp(4), 0, dp(4), 0)
            setTextColor(Color.rgb(221, 231, 240))
            background = roundedBackground(
                fill = Color.rgb(20, 31, 43),
                stroke = Color.rgb(45, 61, 78),
                radiusDp = 11,
            )
            setOnFocusChangeListener { view, hasFocus ->
                view.background = roundedBackground(
                    fill = if (hasFocus) Color.rgb(28, 91, 139) else Color.rgb(20, 31, 43),
                    stroke = if (hasFocus) Color.rgb(126, 220, 255) else Color.rgb(45, 61, 78),
                    radiusDp = 11,
                    strokeWidth = if (hasFocus) 2 else 1,
                )
                view.scaleX = if (hasFocus) 1.03f else 1f
                view.scaleY = if (hasFocus) 1.03f else 1f
            }
            setOnClickListener { action() }
        }
    }

    /**
     * Maps the screen width in dp to a column count. Portrait gives 1 column below 350 dp and 2
     * otherwise; landscape gives 4 from 850 dp, 3 from 650 dp and 2 below. For example, a
     * landscape width of 960 dp gives 4 columns.
     */
    private fun profileColumnCount(): Int {
        val config = resources.configuration
        val width = config.screenWidthDp
        return if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (width < 350) 1 else 2
        } else {
            when {
                width >= 850 -> 4
                width >= 650 -> 3
                else -> 2
            }
        }
    }

    /**
     * Child profiles clear the parent session and open at once. Other profiles go through the
     * family lock if it is enabled, otherwise through their own PIN if they have one, otherwise
     * they open directly. Only the family-lock path calls grantAdultSession.
     */
    private fun selectProfile(profile: UserProfile) {
        if (profile.isChild) {
            ParentAccessGuard.clearSession()
            store.select(profile.id)
            openMain()
            return
        }
        if (store.familyLockEnabled()) {
            ParentAccessGuard.require(
                this,
                UiText.detail(
                    this,
                    "Dieses Profil ist durch den Eltern-PIN geschützt.",
                    "This profile is protected by the parent PIN.",
                ),
            ) {
                store.select(profile.id)
                ParentAccessGuard.grantAdultSession(profile.id)
                openMain()
            }
            return
        }
        if (profile.hasPin) {
            requestPin(profile) {
                store.select(profile.id)
                openMain()
            }
        } else {
            store.select(profile.id)
            openMain()
        }
    }

    /**
     * Uses the same order of checks as selectProfile but without the child shortcut, so with the
     * family lock on even a child profile's edits go through ParentAccessGuard. Without the lock,
     * the profile's own PIN is asked for if it has one.
     */
    private fun runProtected(profile: UserProfile, action: () -> Unit) {
        if (store.familyLockEnabled()) {
            ParentAccessGuard.require(
                this,
                UiText.detail(
                    this,
                    "Profiländerungen sind durch den Eltern-PIN geschützt.",
                    "Profile changes are protected by the parent PIN.",
                ),
                action,
            )
        } else if (profile.hasPin) {
            requestPin(profile, action)
        } else {
            action()
        }
    }

    /**
     * Checks only the family lock and never a per-profile PIN; it is used for adding a profile,
     * where no profile exists yet.
     */
    private fun runFamilyProtected(reason: String, action: () -> Unit) {
        if (store.familyLockEnabled()) {
            ParentAccessGuard.require(this, reason, action)
        } else {
            action()
        }
    }

    private fun requestPin(profile: UserProfile, onSuccess: () -> Unit) {
        val input = profileDialogInput(
            UiText.detail(this, "4-stellige PIN", "4-digit PIN"),
            password = true,
        )
        // The positive button gets a null listener here and a real one in onShowListener, because
        // a listener set through the builder would close the dialog even on a wrong PIN. This way
        // a wrong PIN keeps the dialog open and shows the error.
        val dialog = AlertDialog.Builder(this)
            .setTitle(profile.name)
            .setView(input)
            .setPositiveButton(UiText.detail(this, "Entsperren", "Unlock"), null)
            .setNegativeButton(UiText.detail(this, "Abbrechen", "Cancel"), null)
            .create()
        dialog.setOnShowListener {
            ProfileSecurityDialogStyle.styleDialog(this, dialog, input)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Null text becomes an empty string, which goes to verifyPin like any other
                // attempt.
                val pin = input.text?.toString().orEmpty()
                if (store.verifyPin(profile, pin)) {
                    dialog.dismiss()
                    onSuccess()
                } else {
                    input.error = UiText.detail(this, "PIN ist nicht korrekt", "Incorrect PIN")
                }
            }
        }
        dialog.show()
    }

    /**
     * labels and actions are parallel lists: the index the list dialog passes as which selects the
     * lambda at the same position. Every added label must be paired with an action added in the
     * same order, or taps run the wrong action.
     */
    internal fun showProfileSettings(profile: UserProfile) {
        val labels = arrayListOf<CharSequence>()
        val actions = arrayListOf<() -> Unit>()
        labels += UiText.detail(this, "Profil umbenennen", "Rename profile")
        actions += { showNameDialog(profile) }
        labels += if (profile.isChild) {
            UiText.detail(this, "Kinderprofil deaktivieren", "Disable kids profile")
        } else {
            UiText.detail(this, "Kinderprofil aktivieren", "Enable kids profile")
        }
        // Disabling resets the profile at once to not a child with limit 18. Enabling first calls
        // ParentAccessGuard.ensureConfigured and, in its callback, sets child mode with limit 12,
        // redraws, and opens the age dialog with the refreshed profile.
        actions += {
            if (profile.isChild) {
                store.updateParentalSettings(profile.id, false, 18)
                renderProfiles()
            } else {
                ParentAccessGuard.ensureConfigured(this) {
                    store.updateParentalSettings(profile.id, true, 12)
                    renderProfiles()
                    showAgeDialog(store.profile(profile.id) ?: profile)
                }
            }
        }
        // The age-limit entry exists only for child profiles, so the index of every later entry
        // shifts by one between child and other profiles.
        if (profile.isChild) {
            labels += UiText.detail(this, "Altersgrenze • FSK %d", "Age limit • %d").format(profile.maxAge)
            actions += { showAgeDialog(profile) }
        }
        labels += if (profile.hasPin) {
            UiText.detail(this, "PIN ändern", "Change PIN")
        } else {
            UiText.detail(this, "PIN festlegen", "Set PIN")
        }
        actions += { showSetPinDialog(profile) }
        // "Remove PIN" appears only when a PIN exists; it stores null as the PIN and redraws.
        if (profile.hasPin) {
            labels += UiText.detail(this, "PIN entfernen", "Remove PIN")
            actions += {
                store.setPin(profile.id, null)
                renderProfiles()
            }
        }
        // Changing the parent PIN is offered only while the family lock is enabled.
        if (store.familyLockEnabled()) {
            labels += UiText.detail(this, "Eltern-PIN ändern", "Change parent PIN")
            actions += {
                ParentAccessGuard.replaceParentPinAfterAuthorization(this) {
                    renderProfiles()
                }
            }
        }

        // A tap on an item runs actions[which]; a list dialog built with setItems closes itself on
        // item taps, so no dismiss call is needed.
        val dialog = AlertDialog.Builder(this)
            .setTitle("${profile.initials}  ${profile.name}")
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(UiText.text(this, UiText.Key.CLOSE), null)
            .create()
        // Styling waits for onShowListener because the dialog's list view and buttons exist only
        // once it is shown.
        dialog.setOnShowListener { ProfileSecurityDialogStyle.styleDialog(this, dialog, dialog.listView) }
        dialog.show()
    }

    /**
     * Picking any entry, including the preselected one, saves child mode with AGE_LIMITS[which],
     * closes the dialog and redraws the cards.
     */
    internal fun showAgeDialog(profile: UserProfile) {
        val labels = ProfileStore.AGE_LIMITS.map { "FSK $it" }.toTypedArray()
        // Preselects the entry matching maxAge, or index 2 when maxAge is not in AGE_LIMITS.
        val checked = ProfileStore.AGE_LIMITS.indexOf(profile.maxAge).takeIf { it >= 0 } ?: 2
        val dialog = AlertDialog.Builder(this)
            .setTitle(UiText.detail(this, "Altersgrenze", "Age limit"))
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                store.updateParentalSettings(profile.id, true, ProfileStore.AGE_LIMITS[which])
                dialog.dismiss()
                renderProfiles()
            }
            .setNegativeButton(UiText.detail(this, "Abbrechen", "Cancel"), null)
            .create()
        dialog.setOnShowListener { ProfileSecurityDialogStyle.styleDialog(this, dialog, dialog.listView) }
        dialog.show()
    }

    /**
     * Shows a dialog that sets a new PIN or changes the existing one. It stays open until the PIN
     * passes the four-digit check and store.setPin returns true.
     */
    private fun showSetPinDialog(profile: UserProfile) {
        val input = profileDialogInput(
            hintText = UiText.detail(this, "4-stellige PIN", "4-digit PIN"),
            password = true,
        )
        val dialog = AlertDialog.Builder(this)
            .setTitle(
                if (profile.hasPin) {
                    UiText.detail(this, "PIN ändern", "Change PIN")
                } else {
                    UiText.detail(this, "PIN festlegen", "Set PIN")
                },
            )
            .setView(input)
            .setPositiveButton(UiText.detail(this, "Speichern", "Save"), null)
            .setNegativeButton(UiText.detail(this, "Abbrechen", "Cancel"), null)
            .create()
        dialog.setOnShowListener {
            ProfileSecurityDialogStyle.styleDialog(this, dialog, input)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val pin = input.text?.toString().orEmpty()
                // Only exactly four digits pass; for example "123" or "12a4" show the error and
                // keep the dialog open.
                if (!pin.matches(Regex("""\d{4}"""))) {
                    input.error = UiText.detail(this, "Bitte genau 4 Ziffern eingeben", "Enter exactly 4 digits")
                    return@setOnClickListener
                }
                // The dialog closes and the cards are redrawn only when setPin returns true.
                if (store.setPin(profile.id, pin)) {
                    dialog.dismiss()
                    renderProfiles()
                }
            }
        }
        dialog.show()
    }

    /**
     * A null profile means add mode and any other profile means rename. The trimmed name goes to
     * store.add or store.rename, which decide validity; a null from add or false from rename keeps
     * the dialog open with an error.
     */
    internal fun showNameDialog(profile: UserProfile?) {
        val input = profileDialogInput(
            hintText = UiText.detail(this, "Profilname", "Profile name"),
            password = false,
        ).apply {
            setText(profile?.name.orEmpty())
            // Places the cursor after the prefilled name, so typing appends to it.
            setSelection(text.length)
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(
                if (profile == null) {
                    UiText.detail(this, "Profil hinzufügen", "Add profile")
                } else {
                    UiText.detail(this, "Profil umbenennen", "Rename profile")
                },
            )
            .setView(input)
            .setPositiveButton(UiText.detail(this, "Speichern", "Save"), null)
            .setNegativeButton(UiText.detail(this, "Abbrechen", "Cancel"), null)
            .create()
        dialog.setOnShowListener {
            ProfileSecurityDialogStyle.styleDialog(this, dialog, input)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val name = input.text?.toString().orEmpty().trim()
                val saved = if (profile == null) {
                    store.add(name) != null
                } else {
                    store.rename(profile.id, name)
                }
                if (saved) {
                    dialog.dismiss()
                    renderProfiles()
                } else {
                    input.error = UiText.detail(this, "Bitte einen gültigen Namen eingeben", "Enter a valid name")
                }
            }
        }
        dialog.show()
    }

    /**
     * Uses a listener set through the builder, so the dialog closes on Delete whether or not
     * store.delete succeeds; the cards are redrawn only when it returns true.
     */
    internal fun confirmDelete(profile: UserProfile) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(UiText.detail(this, "Profil löschen?", "Delete profile?"))
            .setMessage(
                UiText.detail(
                    this,
                    "%s und die persönlichen Daten dieses Profils werden entfernt.",
                    "%s and this profile's personal data will be removed.",
                ).format(profile.name),
            )
            .setPositiveButton(UiText.detail(this, "Löschen", "Delete")) { _, _ ->
                if (store.delete(profile.id)) renderProfiles()
            }
            .setNegativeButton(UiText.detail(this, "Abbrechen", "Cancel"), null)
            .create()
        dialog.setOnShowListener {
            // Here the Cancel button is the view passed to styleDialog, where the other dialogs
            // pass their input field or list.
            ProfileSecurityDialogStyle.styleDialog(this, dialog, dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
        }
        dialog.show()
    }

    /**
     * Builds the single-line input used in the PIN and name dialogs.
     */
    private fun profileDialogInput(hintText: String, password: Boolean): EditText {
        return EditText(this).apply {
            hint = hintText
            inputType = if (password) {
                // PIN mode uses a numeric password input type, giving a number keypad and masked
                // digits; text mode capitalises the first letter of sentences.
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            }
            isSingleLine = true
            ProfileSecurityDialogStyle.styleInput(this@ProfileActivity, this)
            if (password) SecretFieldVisibility.install(this)
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task to the front, removing
     * activities above it, instead of stacking a new one; finish then removes this picker from the
     * back stack.
     */
    private fun openMain() {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Focus outranks active, so a focused active card uses the focus colors and a 2 dp stroke.
     */
    private fun profileCardBackground(active: Boolean, focused: Boolean): GradientDrawable {
        return roundedBackground(
            fill = when {
                focused -> Color.rgb(24, 52, 74)
                active -> Color.rgb(18, 38, 55)
                else -> Color.rgb(15, 25, 35)
            },
            stroke = when {
                focused -> Color.rgb(98, 196, 255)
                active -> Color.rgb(55, 128, 180)
                else -> Color.rgb(36, 54, 69)
            },
            radiusDp = 18,
            strokeWidth = if (focused) 2 else 1,
        )
    }

    /**
     * Radius and stroke width are given in dp and converted here. Each call returns a new
     * drawable, so no two views share one.
     */
    private fun roundedBackground(
        fill: Int,
        stroke: Int,
        radiusDp: Int,
        strokeWidth: Int = 1,
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radiusDp).toFloat()
            setStroke(dp(strokeWidth), stroke)
        }
    }

    /**
     * Oval fill for the avatar, always with a 1 dp border in a fixed color.
     */
    private fun ovalBackground(fill: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fill)
            setStroke(dp(1), Color.rgb(74, 111, 143))
        }
    }

    /**
     * Converts dp to pixels by the display density and truncates. For example, 18 dp at density
     * 2.75 gives 49.5, stored as 49.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
