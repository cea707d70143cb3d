/*
 * Shows two linked dialogs for one source: a top menu that flips content preferences for that
 * source and opens category pickers per content kind, and a searchable multi-select list of
 * provider categories. show builds its menu from the preferences read at call time; each toggle
 * saves a flipped copy, calls onChanged and reopens show so the labels match the new state.
 * Picking a kind opens select, which works out each category's starting check from the hidden and
 * additional sets and the preference filters, tracks edits in an id set, and on Apply writes back
 * only the ids whose state changed. Both dialogs share the row styling from tivexaAdapter and the
 * button colouring from styleActions.
 */
package com.example.meintv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

object MobileCategorySettings {
    fun show(
        activity: AppCompatActivity,
        source: SourceProfile,
        categories: Map<ContentKind, List<ContentCategory>>,
        onChanged: () -> Unit
    ) {
        val context = activity
        val store = SourceStore(context)
        // Read once per call; the toggles below copy from this snapshot, so each one flips the
        // value as it was when this menu opened.
        val preferences = store.xtreamContentPreferences(source.id)
        // Row order is fixed: 0 is the provider-category toggle, 1 the adult toggle, and the rest
        // must follow ContentKind.entries order, because the click handler maps a row to a kind
        // with index - 2.
        fun buildItems(
            prefs: XtreamContentPreferences
        ) = listOf(
            localize(activity, "Alle Anbieter-Kategorien", "All provider categories") +
                if (prefs.showAllProviderCategories) " ✓" else "",
            if (ProfileStore(context).activeProfile().isChild) {
                localize(
                    activity,
                    "Erwachsene Inhalte sind in einem Kinderprofil gesperrt.",
                    "Adult content is locked in a child profile."
                ) + " 🔒"
            } else if (prefs.hideAdult) {
                localize(
                    activity,
                    "Ausgeblendet • auswählen, um Inhalte ab 18 anzuzeigen.",
                    "Hidden • select to show content for adults."
                )
            } else {
                localize(
                    activity,
                    "Sichtbar • auswählen, um Inhalte ab 18 wieder auszublenden.",
                    "Visible • select to hide content for adults."
                ) + " ✓"
            },
            localize(activity, "Live-TV-Kategorien", "Live TV categories"),
            localize(activity, "Film-Kategorien", "Movie categories"),
            localize(activity, "Serien-Kategorien", "Series categories")
        )

        // For a child profile, row 1 goes into the adapter's disabled set, so the list ignores
        // taps on it and draws it in the disabled colours.
        val dialog = AlertDialog.Builder(context)
            .setTitle(localize(activity, "Kategorien & Filter", "Categories & filters"))
            .setAdapter(
                tivexaAdapter(
                    activity,
                    android.R.layout.simple_list_item_1,
                    buildItems(preferences),
                    if (ProfileStore(context).activeProfile().isChild) setOf(1) else emptySet()
                )
            ) { _, index ->
                when (index) {
                    0 -> {
                        store.saveXtreamContentPreferences(
                            source.id,
                            preferences.copy(
                                showAllProviderCategories =
                                    !preferences.showAllProviderCategories
                            ),
                            true
                        )
                        onChanged()
                        // Picking a list row closes the dialog, so the menu is reopened here; that
                        // reads the saved preferences again and rebuilds the check-mark labels.
                        show(activity, source, categories, onChanged)
                    }
                    1 -> {
                        // Checks the profile again at click time, so the adult setting is never
                        // written for a child profile even if the row were tapped.
                        if (!ProfileStore(context).activeProfile().isChild) {
                            store.saveXtreamContentPreferences(
                                source.id,
                                preferences.copy(hideAdult = !preferences.hideAdult),
                                true
                            )
                            onChanged()
                        }
                        show(activity, source, categories, onChanged)
                    }
                    else -> {
                        // Rows after the two toggles map to kinds by position; for example row 3
                        // maps to ContentKind.entries[1].
                        val kind = ContentKind.entries[index - 2]
                        select(
                            activity,
                            source,
                            kind,
                            categories[kind] ?: emptyList(),
                            onChanged
                        )
                    }
                }
            }
            .setNegativeButton(localize(activity, "Zurück", "Back"), null)
            .show()

        dialog.styleActions()
    }

    private fun localize(
        activity: AppCompatActivity,
        german: String,
        english: String
    ): String = UiText.detail(activity, german, english)

    private fun select(
        activity: AppCompatActivity,
        source: SourceProfile,
        kind: ContentKind,
        categories: List<ContentCategory>,
        onChanged: () -> Unit
    ) {
        val context = activity
        val store = SourceStore(context)
        val preferences = store.xtreamContentPreferences(source.id)
        // Categories that fail the safety filters are not listed at all, so this dialog can
        // neither show nor change them. Sorting uses lowercase with Locale.ROOT, which gives the
        // same order whatever the device language.
        val allCategories = categories
            .filter { category ->
                XtreamCategoryClassifier.passesSafetyFilters(category.name, preferences)
            }
            .sortedBy { category -> category.name.lowercase(Locale.ROOT) }
        val hidden = store.hiddenCategories(source.id, kind).toMutableSet()
        val additional = store.additionalCategories(source.id, kind).toMutableSet()

        // An explicit hide always wins. Otherwise a category is selected if it was added by hand,
        // if all provider categories are shown, or if it passes the content filters and the
        // country filter; an empty country set means no country limit.
        fun isSelected(category: ContentCategory): Boolean =
            category.id !in hidden &&
                (
                    category.id in additional ||
                        preferences.showAllProviderCategories ||
                        (
                            XtreamCategoryClassifier.passesContentFilters(
                                category.name,
                                preferences
                            ) &&
                                (
                                    preferences.selectedCountries.isEmpty() ||
                                        XtreamCategoryClassifier.matchesCountryFilter(
                                            category.name,
                                            preferences
                                        )
                                )
                        )
                    )

        val allIds = allCategories.map { category -> category.id }
        val checked = allCategories
            .filter(::isSelected)
            .map { category -> category.id }
            .toMutableSet()
        // A frozen copy of the starting selection, used on Apply to find which ids the user
        // changed.
        val original = checked.toSet()
        // Holds the currently filtered rows. List positions index into this list, not into
        // allCategories, so the click handler must read from it.
        var displayed = allCategories

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        val search = EditText(context).apply {
            hint = UiText.detail(
                context,
                "Kategorie suchen…",
                "Search categories…"
            )
            isSingleLine = true
            setTextColor(Color.WHITE)
            setHintTextColor(Color.rgb(171, 190, 207))
        }

        val listView = ListView(context).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            setBackgroundColor(Color.rgb(10, 19, 29))
            // In multiple-choice mode the ListView flips the row's check before this listener
            // runs, so isItemChecked already gives the new state.
            setOnItemClickListener { _, _, position, _ ->
                val categoryId = displayed[position].id
                if (isItemChecked(position)) {
                    checked += categoryId
                } else {
                    checked -= categoryId
                }
                invalidateViews()
            }
        }

        // Setting a new adapter clears the ListView's check states, so they are set again by
        // position from the id set. This keeps choices when a search hides a row and later shows
        // it again.
        fun render() {
            val query = search.text.toString().trim()
            displayed = allCategories.filter { category ->
                query.isEmpty() ||
                    category.name.contains(query, ignoreCase = true)
            }
            listView.adapter = tivexaAdapter(
                activity,
                android.R.layout.simple_list_item_multiple_choice,
                displayed.map { category -> category.name }
            )
            displayed.forEachIndexed { position, category ->
                listView.setItemChecked(position, category.id in checked)
            }
        }

        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            // Filters again on every keystroke, matching the trimmed query against the names
            // without regard to case.
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = render()

            override fun afterTextChanged(s: Editable?) = Unit
        })

        val helpText = TextView(context).apply {
            text = UiText.detail(
                context,
                "Kategorien werden automatisch zugewiesen. Fehlt etwas? " +
                    "Füge unten weitere Anbieter-Kategorien hinzu.",
                "Categories are assigned automatically. Missing something? " +
                    "Add more provider categories below."
            )
            setTextColor(Color.rgb(171, 190, 207))
            setPadding(16, 12, 16, 16)
        }

        content.addView(helpText)
        content.addView(search)
        // The list gets 45% of the screen height; for example, a 2000 px tall display gives 900
        // px.
        content.addView(
            listView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (activity.resources.displayMetrics.heightPixels * 0.45f).toInt()
            )
        )
        // Fills the list before the dialog is shown, using an empty query that matches every
        // category.
        render()

        val dialog = AlertDialog.Builder(context)
            .setTitle(UiText.detail(context, "Anbieter-Kategorien", "Provider categories"))
            .setView(content)
            .setPositiveButton(
                UiText.detail(context, "Übernehmen", "Apply")
            ) { _, _ ->
                // Persist only the categories whose selection state changed
                allIds.filter { categoryId ->
                    (categoryId in checked) != (categoryId in original)
                }.forEach { categoryId ->
                    val shouldSelect = categoryId in checked
                    // Both stores are written together so they never disagree. Checking a category
                    // adds it to the additional set and clears its hide; unchecking removes it
                    // from the additional set and hides it. For example, a category that was
                    // selected only by the content filters and is now unchecked becomes hidden and
                    // stops being additional.
                    store.setAdditionalCategory(
                        source.id,
                        kind,
                        categoryId,
                        shouldSelect
                    )
                    store.setCategoryHidden(
                        source.id,
                        kind,
                        categoryId,
                        !shouldSelect
                    )
                }
                // Called on every Apply, even when no id changed.
                onChanged()
            }
            .setNegativeButton(UiText.detail(context, "Abbrechen", "Cancel"), null)
            .show()

        dialog.styleActions()
    }

    /**
     * getButton returns buttons only after the dialog is shown, which is why every caller runs
     * this after show(); the safe calls skip a missing button.
     */
    private fun AlertDialog.styleActions(): AlertDialog {
        getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.WHITE)
        getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.WHITE)
        return this
    }

    /**
     * Builds a list adapter whose rows at the positions in disabled cannot be clicked and are
     * drawn dimmed; every other row gets white text and the shared rounded backgrounds.
     */
    private fun tivexaAdapter(
        activity: AppCompatActivity,
        layout: Int,
        labels: List<String>,
        disabled: Set<Int> = emptySet()
    ): ArrayAdapter<String> = object : ArrayAdapter<String>(activity, layout, labels) {
        // The ListView asks this before handling a tap, so disabled rows cannot be clicked.
        override fun isEnabled(position: Int): Boolean = position !in disabled

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val view = super.getView(position, convertView, parent)
            // Sets the view's own enabled state so the background takes its state_enabled-negative
            // look.
            view.isEnabled = position !in disabled
            (view as? TextView)?.setTextColor(
                if (position in disabled) Color.rgb(151, 174, 196) else Color.WHITE
            )

            // Corner radius is 12 dp and stroke width 2 dp, converted with the display density; at
            // density 2.0 that is a 24 px radius and a 4 px stroke.
            fun surface(fill: Int, stroke: Int) = GradientDrawable().apply {
                setColor(fill)
                cornerRadius = activity.resources.displayMetrics.density * 12f
                setStroke(
                    (activity.resources.displayMetrics.density * 2f).toInt(),
                    stroke
                )
            }
            // A StateListDrawable uses the first state that matches, so order matters: disabled
            // first, then pressed and focused ahead of checked, so a checked row still lights up
            // when pressed or focused, and the empty set last as the fallback.
            view.background = StateListDrawable().apply {
                addState(
                    intArrayOf(-android.R.attr.state_enabled),
                    surface(Color.rgb(11, 22, 33), Color.rgb(48, 70, 89))
                )
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    surface(Color.rgb(31, 103, 159), Color.rgb(126, 220, 255))
                )
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    surface(Color.rgb(31, 103, 159), Color.rgb(126, 220, 255))
                )
                addState(
                    intArrayOf(android.R.attr.state_checked),
                    surface(Color.rgb(18, 61, 96), Color.rgb(72, 180, 255))
                )
                addState(
                    intArrayOf(),
                    surface(Color.rgb(17, 29, 42), Color.rgb(48, 70, 89))
                )
            }
            // The 20 px side padding is in raw pixels. Top and bottom keep the layout's padding
            // but never drop below 16 px.
            view.setPadding(
                20,
                view.paddingTop.coerceAtLeast(16),
                20,
                view.paddingBottom.coerceAtLeast(16)
            )
            return view
        }
    }
}
