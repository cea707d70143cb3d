/*
 * Keeps the list of IPTV sources, the current source and the set of active sources, and per-source
 * settings for categories, Xtream content filters and the last live channel. The source list is
 * stored as one JSON array in SecureStringStore, and plain SharedPreferences hold the selection,
 * the category and filter keys, and older plaintext copies that are moved over on read or at
 * construction. Every read re-parses the stored list, so no source list is kept in memory between
 * calls. The active-set and multi-source keys can be separate for each app profile, while
 * "current_id" is shared by all of them. Constructing the store runs the migrations, and it can
 * throw if the secure write fails during a legacy import.
 */
package com.example.meintv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class SourceStore(private val context: Context) {
    /**
     * Once migration succeeds, the profile list is no longer kept here. This file holds
     * "current_id", the selection keys, the per-source category and Xtream keys, and any plaintext
     * leftovers still waiting to move to secureStore.
     */
    private val prefs = context.getSharedPreferences("meintv_sources", Context.MODE_PRIVATE)
    private val secureStore = SecureStringStore(context, "meintv_sources_secure")

    /**
     * The migrations must run in this order. The first pass moves a plaintext profile list into
     * secureStore. The legacy import then runs only when all() is still empty. The second pass
     * does nothing unless a plaintext "profiles" entry is still present.
     */
    init {
        migrateSensitiveStorageIfNeeded()
        migrateLegacyIfNeeded()
        migrateSensitiveStorageIfNeeded()
    }

    fun all(): List<SourceProfile> {
        // The secure copy wins over the plaintext one, and "[]" is the fallback when neither
        // exists.
        val raw = secureStore.getString("profiles") ?: prefs.getString("profiles", "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        } catch (_: Exception) {
            // Any malformed element discards the whole list rather than returning a partial one.
            // Missing fields inside an object do not count, because fromJson falls back to
            // defaults for them.
            emptyList()
        }
    }

    /**
     * Each call re-reads and parses storage. A null id never matches, because fromJson always
     * yields a non-null id.
     */
    fun get(id: String?): SourceProfile? = all().firstOrNull { it.id == id }

    fun current(): SourceProfile? {
        val currentId = prefs.getString("current_id", null)
        // A missing or stale current_id falls back to the first source without writing that choice
        // back.
        return get(currentId) ?: all().firstOrNull()
    }

    /**
     * Either the bare key, or the key with the active app profile id appended, for example
     * "multi_source_enabled_<profileId>". "current_id" never goes through this method.
     */
    private fun selectionKey(key: String): String {
        return if (ProfileSourceSelection.sharedForAllProfiles(context)) {
            key
        } else {
            "${key}_${ProfileStore(context).activeProfileId()}"
        }
    }

    fun multiSourceEnabled(): Boolean {
        return prefs.getBoolean(selectionKey("multi_source_enabled"), false)
    }

    /**
     * In single-source mode this returns just the current id. In multi-source mode it drops stored
     * ids whose source no longer exists, and if nothing remains it falls back to the current
     * source. This getter can therefore write prefs.
     */
    fun activeSourceIds(): Set<String> {
        val profiles = all()
        val available = profiles.map { it.id }.toSet()
        if (available.isEmpty()) return emptySet()
        val current = current()?.id
        if (!multiSourceEnabled()) return setOf(current).filterNotNull().toSet()
        // Example: stored {a, x} with sources a and b gives {a}. Stored {x} alone becomes
        // {current}.
        val stored = prefs
            .getStringSet(selectionKey("active_source_ids"), emptySet())
            .orEmpty()
            .filterTo(LinkedHashSet()) { it in available }
        val repaired = stored.ifEmpty {
            setOfNotNull(current ?: profiles.firstOrNull()?.id).toMutableSet()
        }
        // The set is written back only when pruning or the fallback changed it.
        if (prefs.getStringSet(selectionKey("active_source_ids"), emptySet()).orEmpty() != repaired) {
            prefs.edit().putStringSet(selectionKey("active_source_ids"), repaired).apply()
        }
        return repaired
    }

    fun activeSources(): List<SourceProfile> {
        val active = activeSourceIds()
        // The result follows the order of all(), not the order of the id set.
        return all().filter { it.id in active }
    }

    fun isSourceActive(id: String): Boolean = id in activeSourceIds()

    /**
     * activeSourceIds() runs before the new flag is written. Enabling from single mode therefore
     * starts from {current}, not from an earlier stored multi-source set. Disabling collapses the
     * set to the current source.
     */
    fun setMultiSourceEnabled(enabled: Boolean) {
        val current = current()?.id
        val active = if (enabled) activeSourceIds().toMutableSet().apply {
            current?.let { add(it) }
        } else {
            current?.let { mutableSetOf(it) } ?: mutableSetOf<String>()
        }
        prefs.edit()
            .putBoolean(selectionKey("multi_source_enabled"), enabled)
            .putStringSet(selectionKey("active_source_ids"), active)
            .apply()
    }

    /**
     * Returns false for an unknown id, for deactivating the current source in single-source mode,
     * or for removing the last active source. Every other case returns true.
     */
    fun setSourceActive(id: String, active: Boolean): Boolean {
        if (get(id) == null) return false
        if (!multiSourceEnabled()) {
            // In single-source mode, activating switches the current source. Deactivating a source
            // that is not current changes nothing.
            if (active) setCurrent(id) else if (current()?.id == id) return false
            return true
        }
        val next = activeSourceIds().toMutableSet()
        if (active) next.add(id) else {
            // Removing an id that is already inactive succeeds without writing anything.
            if (!next.contains(id)) return true
            if (next.size <= 1) return false
            next.remove(id)
        }
        prefs.edit().putStringSet(selectionKey("active_source_ids"), next).apply()
        // apply() updates the in-memory prefs at once, so setCurrent sees the reduced set. The
        // first remaining active id then becomes current.
        if (!active && current()?.id == id) next.firstOrNull()?.let(::setCurrent)
        return true
    }

    /** Multi-source mode: an inactive source joins the active set before it is opened. */
    fun activateForOpening(id: String) {
        // The Boolean result is ignored. In single-source mode this call makes id the current
        // source.
        setSourceActive(id, true)
    }

    /**
     * Replaces the source with the same id in place, or appends it. persist can throw, and then
     * current_id is left untouched.
     */
    fun save(profile: SourceProfile, makeCurrent: Boolean = true) {
        val list = all().toMutableList()
        val index = list.indexOfFirst { it.id == profile.id }
        if (index >= 0) list[index] = profile else list.add(profile)
        persist(list)
        if (makeCurrent) setCurrent(profile.id)
    }

    fun create(
        name: String,
        m3uUrl: String,
        epgUrl: String,
        server: String,
        user: String,
        password: String
    ): SourceProfile {
        // Only builds the object; save() must be called to store it. A blank name becomes the
        // default name.
        return SourceProfile(
            id = UUID.randomUUID().toString(),
            name = name.ifBlank { "Meine Quelle" },
            m3uUrl = m3uUrl,
            epgUrl = epgUrl,
            xtreamServer = server,
            xtreamUser = user,
            xtreamPassword = password
        )
    }

    /**
     * The active set comes from the raw stored ids filtered to the remaining sources, not from
     * activeSourceIds(). The list is persisted before any prefs edit, so a failed secure write
     * leaves the selection as it was.
     */
    fun delete(id: String) {
        val list = all().filter { it.id != id }
        val available = list.map { it.id }.toSet()
        val active = prefs
            .getStringSet(selectionKey("active_source_ids"), emptySet())
            .orEmpty()
            .filterTo(LinkedHashSet()) { it in available }
        persist(list)
        // An emptied active set is refilled with the surviving current source, or else the first
        // source.
        if (active.isEmpty() && list.isNotEmpty()) {
            active.add(list.firstOrNull { it.id == prefs.getString("current_id", null) }?.id ?: list.first().id)
        }
        val currentCandidate = prefs.getString("current_id", null)
        // The current id is kept if it still exists. Otherwise it becomes the first active source,
        // then the first source, and then null, which removes the key.
        val current = currentCandidate?.takeIf { candidate -> list.any { it.id == candidate } }
            ?: list.firstOrNull { it.id in active }?.id
            ?: list.firstOrNull()?.id
        prefs.edit()
            .putString("current_id", current)
            .putStringSet(selectionKey("active_source_ids"), active)
            .apply()
        prefs.edit()
            .remove("last_live_$id")
            .remove("xtream_setup_completed_$id")
            .remove("xtream_selected_countries_$id")
            .remove("xtream_hide_24x7_$id")
            .remove("xtream_hide_ppv_$id")
            .remove("xtream_hide_adult_$id")
            .remove("xtream_show_international_sport_$id")
            .apply {
                // This apply is Kotlin's scope function on the Editor; it adds removals for each
                // ContentKind before Editor.apply() writes them.
                ContentKind.entries.forEach { kind ->
                    remove("selected_category_${id}_${kind.name}")
                    remove("hidden_categories_${id}_${kind.name}")
                    remove("pinned_categories_${id}_${kind.name}")
                }
            }
            .apply()
    }

    /**
     * An unknown id is ignored. In single-source mode the active set is reset to just this source.
     */
    fun setCurrent(id: String) {
        val profile = get(id) ?: return
        val active = if (multiSourceEnabled()) activeSourceIds().toMutableSet().apply { add(profile.id) }
        else mutableSetOf(profile.id)
        prefs.edit()
            .putString("current_id", profile.id)
            .putStringSet(selectionKey("active_source_ids"), active)
            .apply()
    }

    // Kategorie-Merken pro Quelle.
    fun saveSelectedCategory(sourceId: String, kind: ContentKind, categoryId: String) {
        prefs.edit().putString("selected_category_${sourceId}_${kind.name}", categoryId).apply()
    }

    fun selectedCategoryId(sourceId: String, kind: ContentKind): String? {
        // Null means no category has been stored yet for that source and kind.
        return prefs.getString("selected_category_${sourceId}_${kind.name}", null)
    }

    fun saveSelectedItem(sourceId: String, kind: ContentKind, categoryKey: String, itemId: String) {
        // The key also includes the category, so each category remembers its own item.
        prefs.edit()
            .putString("selected_item_${sourceId}_${kind.name}_${categoryKey}", itemId)
            .apply()
    }

    fun selectedItemId(sourceId: String, kind: ContentKind, categoryKey: String): String? {
        return prefs.getString("selected_item_${sourceId}_${kind.name}_${categoryKey}", null)
    }

    fun hiddenCategories(sourceId: String, kind: ContentKind): Set<String> {
        // The set is copied, because SharedPreferences does not let callers modify the set it
        // returns.
        return prefs.getStringSet("hidden_categories_${sourceId}_${kind.name}", emptySet())
            ?.toSet().orEmpty()
    }

    fun pinnedCategories(sourceId: String, kind: ContentKind): Set<String> {
        return prefs.getStringSet("pinned_categories_${sourceId}_${kind.name}", emptySet())
            ?.toSet().orEmpty()
    }

    fun additionalCategories(sourceId: String, kind: ContentKind): Set<String> {
        return prefs.getStringSet("additional_categories_${sourceId}_${kind.name}", emptySet())
            ?.toSet().orEmpty()
    }

    fun setAdditionalCategory(sourceId: String, kind: ContentKind, categoryId: String, additional: Boolean) {
        val key = "additional_categories_${sourceId}_${kind.name}"
        val value = additionalCategories(sourceId, kind).toMutableSet()
        // Marking a category as additional also unhides it. Unmarking does not hide it again.
        if (additional) {
            value.add(categoryId)
            setCategoryHidden(sourceId, kind, categoryId, false)
        } else {
            value.remove(categoryId)
        }
        prefs.edit().putStringSet(key, value).apply()
    }

    fun clearAdditionalCategories(sourceId: String, kind: ContentKind) {
        prefs.edit().remove("additional_categories_${sourceId}_${kind.name}").apply()
    }

    fun setCategoryHidden(sourceId: String, kind: ContentKind, categoryId: String, hidden: Boolean) {
        val key = "hidden_categories_${sourceId}_${kind.name}"
        val value = hiddenCategories(sourceId, kind).toMutableSet()
        if (hidden) value.add(categoryId) else value.remove(categoryId)
        prefs.edit().putStringSet(key, value).apply()
    }

    fun setCategoryPinned(sourceId: String, kind: ContentKind, categoryId: String, pinned: Boolean) {
        val key = "pinned_categories_${sourceId}_${kind.name}"
        val value = pinnedCategories(sourceId, kind).toMutableSet()
        if (pinned) value.add(categoryId) else value.remove(categoryId)
        prefs.edit().putStringSet(key, value).apply()
    }

    fun clearHiddenCategories(sourceId: String, kind: ContentKind) {
        prefs.edit().remove("hidden_categories_${sourceId}_${kind.name}").apply()
    }

    fun xtreamSetupCompleted(sourceId: String): Boolean {
        return prefs.getBoolean("xtream_setup_completed_$sourceId", false)
    }

    fun xtreamContentPreferences(sourceId: String): XtreamContentPreferences {
        // A child profile forces hideAdult to true whatever value is stored, and it uses the
        // profile's maxAge. Every other profile gets 18.
        val profile = ProfileStore(context).activeProfile()
        val isChild = profile.isChild
        return XtreamContentPreferences(
            selectedCountries = prefs.getStringSet("xtream_selected_countries_$sourceId", emptySet())
                ?.toSet().orEmpty(),
            hide24x7 = prefs.getBoolean("xtream_hide_24x7_$sourceId", true),
            hidePpv = prefs.getBoolean("xtream_hide_ppv_$sourceId", true),
            hideAdult = if (isChild) true else prefs.getBoolean("xtream_hide_adult_$sourceId", true),
            showInternationalSport = prefs.getBoolean(
                "xtream_show_international_sport_$sourceId",
                false
            ),
            showAllProviderCategories = prefs.getBoolean(
                "xtream_show_all_provider_categories_$sourceId",
                false
            ),
            maxAge = if (isChild) profile.maxAge else 18
        )
    }

    fun saveXtreamContentPreferences(
        sourceId: String,
        preferences: XtreamContentPreferences,
        markSetupCompleted: Boolean = true
    ) {
        // maxAge is not stored here; the read side derives it again from the active profile.
        // markSetupCompleted = false stores false rather than removing the key.
        prefs.edit()
            .putStringSet("xtream_selected_countries_$sourceId", preferences.selectedCountries)
            .putBoolean("xtream_hide_24x7_$sourceId", preferences.hide24x7)
            .putBoolean("xtream_hide_ppv_$sourceId", preferences.hidePpv)
            .putBoolean("xtream_hide_adult_$sourceId", preferences.hideAdult)
            .putBoolean("xtream_show_international_sport_$sourceId", preferences.showInternationalSport)
            .putBoolean("xtream_show_all_provider_categories_$sourceId", preferences.showAllProviderCategories)
            .putBoolean("xtream_setup_completed_$sourceId", markSetupCompleted)
            .apply()
    }

    fun resetXtreamSetup(sourceId: String, clearPreferences: Boolean = true) {
        // With clearPreferences = false, only the completion flag is reset and the content choices
        // stay.
        val editor = prefs.edit().remove("xtream_setup_completed_$sourceId")
        if (clearPreferences) {
            // remove() returns the same editor, so this unassigned chain is still applied by
            // editor.apply().
            editor
                .remove("xtream_selected_countries_$sourceId")
                .remove("xtream_hide_24x7_$sourceId")
                .remove("xtream_hide_ppv_$sourceId")
                .remove("xtream_hide_adult_$sourceId")
                .remove("xtream_show_international_sport_$sourceId")
                .remove("xtream_show_all_provider_categories_$sourceId")
            ContentKind.entries.forEach { kind ->
                editor.remove("additional_categories_${sourceId}_${kind.name}")
            }
        }
        editor.apply()
    }

    private fun lastLiveKey(sourceId: String): String {
        // Pro Profil und Quelle.
        return "last_live_${ProfileStore(context).activeProfileId()}_$sourceId"
    }

    fun saveLastLive(item: MediaEntry) {
        // Only LIVE entries are remembered.
        if (item.kind != ContentKind.LIVE) return
        val value = JSONObject().apply {
            put("id", item.id)
            put("sourceId", item.sourceId)
            put("name", item.name)
            // Null fields are stored as "" and come back as null through ifBlank in lastLive().
            put("streamUrl", item.streamUrl ?: "")
            put("logo", item.logo ?: "")
            put("group", item.group ?: "")
            put("tvgId", item.tvgId ?: "")
            put("ext", item.containerExtension ?: "")
            put("description", item.description ?: "")
            put("secondaryText", item.secondaryText ?: "")
        }
        val key = lastLiveKey(item.sourceId)
        // Plaintext is removed only after the secure write succeeds. A failed write changes
        // neither store.
        if (secureStore.putString(key, value.toString())) {
            prefs.edit().remove(key).apply()
        }
    }

    fun lastLive(sourceId: String): MediaEntry? {
        val key = lastLiveKey(sourceId)
        val legacyKey = "last_live_$sourceId"
        val secureRaw = secureStore.getString(key)
        // The lookup order is the secure scoped key, then the plaintext scoped key, then the
        // plaintext key without a profile.
        val legacyRaw = prefs.getString(key, null) ?: prefs.getString(legacyKey, null)
        val raw = secureRaw ?: legacyRaw ?: return null
        // A plaintext value is moved to secureStore before parsing, even if it turns out to be
        // malformed. Both plaintext keys are deleted only when that write succeeds.
        if (secureRaw == null && legacyRaw != null && secureStore.putString(key, legacyRaw)) {
            prefs.edit()
                .remove(key)
                .remove(legacyKey)
                .apply()
        }
        return try {
            val o = JSONObject(raw)
            // This is a non-local return from the inline ifBlank: a blank stream URL makes
            // lastLive() return null.
            val streamUrl = o.optString("streamUrl").ifBlank { return null }
            MediaEntry(
                id = o.optString("id"),
                sourceId = o.optString("sourceId", sourceId),
                name = o.optString("name", "Sender"),
                kind = ContentKind.LIVE,
                streamUrl = streamUrl,
                logo = o.optString("logo").ifBlank { null },
                group = o.optString("group").ifBlank { null },
                tvgId = o.optString("tvgId").ifBlank { null },
                containerExtension = o.optString("ext").ifBlank { null },
                description = o.optString("description").ifBlank { null },
                secondaryText = o.optString("secondaryText").ifBlank { null }
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only the current app profile's keys are cleared, plus each source's key without a profile,
     * which all app profiles share.
     */
    fun clearLastLiveForCurrentProfile() {
        val editor = prefs.edit()
        all().forEach { source ->
            val key = lastLiveKey(source.id)
            secureStore.remove(key)
            editor.remove(key)
            editor.remove("last_live_${source.id}")
        }
        editor.apply()
    }

    private fun migrateLegacyIfNeeded() {
        // Imports only when no profiles exist. The old "meintv" preferences are read and left in
        // place, except the plaintext password, which is removed once the secure copy is stored.
        if (all().isNotEmpty()) return
        val legacy = context.getSharedPreferences("meintv", Context.MODE_PRIVATE)
        val legacyM3u = legacy.getString("m3u_raw", "").orEmpty().trim()
        val legacyServer = legacy.getString("xtream_server", "").orEmpty().trim()
        val legacyUser = legacy.getString("xtream_user", "").orEmpty().trim()
        val legacyPassword = legacy.getString("xtream_password", "").orEmpty()
        val playlistUrl = legacy.getString("playlist_url", "").orEmpty().trim()
        val hasXtream = legacyServer.isNotBlank() && legacyUser.isNotBlank() && legacyPassword.isNotBlank()

        // m3u_raw takes precedence. playlist_url is used only when the Xtream credentials are
        // incomplete; for example, server, user and password all set makes m3uUrl "".
        val m3uUrl = when {
            legacyM3u.isNotBlank() -> legacyM3u
            !hasXtream && playlistUrl.isNotBlank() -> playlistUrl
            else -> ""
        }

        if (hasXtream || m3uUrl.isNotBlank()) {
            val profile = SourceProfile(
                id = UUID.randomUUID().toString(),
                name = "Meine Quelle",
                m3uUrl = m3uUrl,
                xtreamServer = legacyServer,
                xtreamUser = legacyUser,
                xtreamPassword = legacyPassword
            )
            persist(listOf(profile))
            // persist runs first, so if it throws, the legacy password stays in place.
            legacy.edit().remove("xtream_password").apply()
            // Written directly rather than through setCurrent, so no active set is stored yet;
            // activeSourceIds() repairs that later.
            prefs.edit().putString("current_id", profile.id).apply()
        }
    }

    private fun migrateSensitiveStorageIfNeeded() {
        val legacy = prefs.getString("profiles", null) ?: return
        val secure = secureStore.getString("profiles")
        // When a secure copy already exists, the plaintext list is simply dropped.
        if (secure != null) {
            prefs.edit().remove("profiles").apply()
            return
        }
        // The plaintext copy is deleted only after the secure value reads back identical.
        // Otherwise it stays, and all() keeps falling back to it.
        if (secureStore.putString("profiles", legacy) &&
            secureStore.getString("profiles") == legacy
        ) {
            prefs.edit().remove("profiles").apply()
        }
    }

    private fun persist(items: List<SourceProfile>) {
        val arr = JSONArray()
        items.forEach { arr.put(toJson(it)) }
        // The plaintext list is dropped on success. The exception reaches save(), delete() and the
        // legacy import.
        if (secureStore.putString("profiles", arr.toString())) {
            prefs.edit().remove("profiles").apply()
        } else {
            throw IllegalStateException("Sichere Speicherung der IPTV-Zugangsdaten ist nicht verfügbar.")
        }
    }

    /**
     * The JSON names ("m3u", "server", "user" and so on) differ from the property names and must
     * match fromJson.
     */
    private fun toJson(p: SourceProfile): JSONObject = JSONObject().apply {
        put("id", p.id)
        put("name", p.name)
        put("m3u", p.m3uUrl)
        put("epg", p.epgUrl)
        put("server", p.xtreamServer)
        put("user", p.xtreamUser)
        put("password", p.xtreamPassword)
    }

    /**
     * Missing fields become "" through optString, except name, which gets the default name.
     */
    private fun fromJson(o: JSONObject): SourceProfile = SourceProfile(
        id = o.optString("id"),
        name = o.optString("name", "Meine Quelle"),
        m3uUrl = o.optString("m3u"),
        epgUrl = o.optString("epg"),
        xtreamServer = o.optString("server"),
        xtreamUser = o.optString("user"),
        xtreamPassword = o.optString("password")
    )
}
