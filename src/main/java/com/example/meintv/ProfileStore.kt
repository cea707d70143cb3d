/*
 * Keeps the user profiles, the chosen active profile and a parent PIN in one private
 * SharedPreferences file, with the profiles stored as a JSON array. Every read goes through
 * profiles(), which parses that array, skips unusable entries and fills in missing fields. Every
 * change reads the list, edits it and rewrites the whole array through write(). PINs are stored
 * only as SHA-256 hex, and parent PIN checks keep a failure counter and a timed lockout in the
 * same preferences. Deleting a profile also removes its reminders, downloads and per-profile
 * preference files.
 */
package com.example.meintv

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class ProfileStore(context: Context) {
    /**
     * The application context is kept so it can be handed to the reminder and download stores and
     * used to open other preference files in clearProfileData.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Never returns an empty list: a missing or blank value, or one that yields no valid profile,
     * is replaced by a single default profile, which is also written back.
     */
    fun profiles(): List<UserProfile> {
        val raw = prefs.getString(KEY_PROFILES, null)
        if (raw.isNullOrBlank()) {
            return listOf(defaultProfile()).also(::write)
        }
        // Set when a stored profile lacks newer fields, so the list is written back in the current format.
        var migrated = false
        // Malformed JSON gives an empty list here, so the check below replaces all stored profiles
        // with the default one.
        val parsed = runCatching {
            JSONArray(raw).let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        // Non-object entries are skipped, as are objects whose trimmed id or name
                        // is blank.
                        val item = array.optJSONObject(index) ?: continue
                        val id = item.optString("id").trim()
                        val name = item.optString("name").trim()
                        if (id.isBlank() || name.isBlank()) continue
                        if (!item.has("isChild") || !item.has("maxAge") || !item.has("pinHash")) migrated = true
                        val isChild = item.optBoolean("isChild", false)
                        // Missing fields get defaults: createdAtMs becomes the current time, and
                        // maxAge becomes 12 for a child or 18 otherwise. Any stored maxAge is
                        // clamped to 0..18, so a stored 21 becomes 18.
                        add(
                            UserProfile(
                                id = id,
                                name = name,
                                createdAtMs = item.optLong("createdAtMs", System.currentTimeMillis()),
                                avatar = item.optString("avatar").takeIf { it.isNotBlank() }.orEmpty(),
                                isChild = isChild,
                                maxAge = item.optInt("maxAge", if (isChild) 12 else 18).coerceIn(0, 18),
                                pinHash = item.optString("pinHash").takeIf { it.isNotBlank() }
                            )
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())
        // Also reached when every entry was skipped, not only on a parse failure.
        if (parsed.isEmpty()) {
            return listOf(defaultProfile()).also(::write)
        }
        if (migrated) write(parsed)
        return parsed
    }

    /**
     * A stored id whose profile no longer exists falls back to DEFAULT_ID, but the stored key is
     * left unchanged.
     */
    fun activeProfileId(): String {
        val id = prefs.getString(KEY_ACTIVE_PROFILE, DEFAULT_ID).orEmpty()
        return profiles().find { it.id == id }?.id ?: DEFAULT_ID
    }

    /**
     * The lambda calls activeProfileId() for each candidate, and each call parses the profile list
     * again.
     */
    fun activeProfile(): UserProfile =
        profiles().find { it.id == activeProfileId() } ?: defaultProfile()

    fun profile(id: String): UserProfile? =
        profiles().find { it.id == id }

    /**
     * Unknown ids are ignored, so the active key only ever names a profile that existed when it
     * was set.
     */
    fun select(id: String) {
        if (profiles().none { it.id == id }) return
        prefs.edit().putString(KEY_ACTIVE_PROFILE, id).apply()
    }

    /**
     * The name is trimmed and cut to 30 characters. Returns null when the result is blank or
     * MAX_PROFILES (5) profiles already exist.
     */
    fun add(name: String): UserProfile? {
        val clean = name.trim().take(30)
        if (clean.isBlank()) return null
        val current = profiles().toMutableList()
        if (current.size >= MAX_PROFILES) return null
        // The id and createdAtMs read the clock separately. The id takes the form "p_" plus
        // milliseconds, and the avatar starts empty.
        val profile = UserProfile("p_${System.currentTimeMillis()}", clean, System.currentTimeMillis(), "")
        current += profile
        write(current)
        return profile
    }

    fun rename(id: String, name: String): Boolean {
        val clean = name.trim().take(30)
        if (clean.isBlank()) return false
        return update(id) { it.copy(name = clean) }
    }

    fun updateAvatar(id: String, avatar: String): Boolean =
        update(id) { it.copy(avatar = avatar.ifBlank { DEFAULT_AVATAR }) }

    /**
     * A child's maxAge is clamped to 0..17, so 18 becomes 17, while a non-child profile is always
     * set to 18.
     */
    fun updateParentalSettings(id: String, isChild: Boolean, maxAge: Int): Boolean =
        update(id) {
            it.copy(
                isChild = isChild,
                maxAge = if (isChild) maxAge.coerceIn(0, 17) else 18
            )
        }

    /**
     * Only exactly four digits are accepted once trimmed, so "12a4" or "123" returns false. A null
     * or blank PIN clears the hash.
     */
    fun setPin(id: String, pin: String?): Boolean {
        val clean = pin.orEmpty().trim()
        if (clean.isNotEmpty() && !clean.matches(Regex("\\d{4}"))) return false
        // An empty PIN removes the profile's PIN.
        return update(id) { it.copy(pinHash = clean.takeIf { value -> value.isNotBlank() }?.let(::hashPin)) }
    }

    /**
     * A profile without a pinHash passes any input.
     */
    fun verifyPin(profile: UserProfile, pin: String): Boolean {
        val hash = profile.pinHash ?: return true
        return hashPin(pin.trim()) == hash
    }

    fun familyLockEnabled(): Boolean = profiles().any { it.isChild }

    fun hasParentPin(): Boolean = !prefs.getString(KEY_PARENT_PIN_HASH, null).isNullOrBlank()

    /**
     * Storing a new parent PIN also clears the failure counter and any lockout.
     */
    fun setParentPin(pin: String): Boolean {
        val clean = pin.trim()
        if (!clean.matches(Regex("\\d{4}"))) return false
        prefs.edit()
            .putString(KEY_PARENT_PIN_HASH, hashPin(clean))
            .remove(KEY_PARENT_PIN_FAILED_ATTEMPTS)
            .remove(KEY_PARENT_PIN_LOCKED_UNTIL)
            .apply()
        return true
    }

    /**
     * The lockout is checked before the PIN is even looked at, so correct input is refused while
     * locked.
     */
    fun verifyParentPin(pin: String): ParentPinResult {
        if (parentPinLockoutRemainingMs() > 0L) return ParentPinResult.LOCKED
        val hash = prefs.getString(KEY_PARENT_PIN_HASH, null)?.takeIf { it.isNotBlank() }
            ?: return ParentPinResult.NOT_CONFIGURED
        if (hashPin(pin.trim()) == hash) {
            prefs.edit()
                .remove(KEY_PARENT_PIN_FAILED_ATTEMPTS)
                .remove(KEY_PARENT_PIN_LOCKED_UNTIL)
                .apply()
            return ParentPinResult.SUCCESS
        }
        // Example: the fifth wrong try resets the counter to 0, locks for 30 000 ms and returns
        // LOCKED. After that, another five failures are needed to lock again.
        val attempts = prefs.getInt(KEY_PARENT_PIN_FAILED_ATTEMPTS, 0) + 1
        return if (attempts >= MAX_PARENT_PIN_ATTEMPTS) {
            prefs.edit()
                .putInt(KEY_PARENT_PIN_FAILED_ATTEMPTS, 0)
                .putLong(KEY_PARENT_PIN_LOCKED_UNTIL, System.currentTimeMillis() + PARENT_PIN_LOCKOUT_MS)
                .apply()
            ParentPinResult.LOCKED
        } else {
            prefs.edit().putInt(KEY_PARENT_PIN_FAILED_ATTEMPTS, attempts).apply()
            ParentPinResult.INCORRECT
        }
    }

    /**
     * An expired lock time is removed lazily on this call. Otherwise the remaining milliseconds
     * are returned, never below 0.
     */
    fun parentPinLockoutRemainingMs(): Long {
        val lockedUntil = prefs.getLong(KEY_PARENT_PIN_LOCKED_UNTIL, 0L)
        val remaining = lockedUntil - System.currentTimeMillis()
        return if (remaining <= 0L && lockedUntil > 0L) {
            prefs.edit().remove(KEY_PARENT_PIN_LOCKED_UNTIL).apply()
            0L
        } else {
            remaining.coerceAtLeast(0L)
        }
    }

    /**
     * The default profile can never be deleted.
     */
    fun delete(id: String): Boolean {
        if (id == DEFAULT_ID) return false
        val current = profiles().toMutableList()
        // This is read before removal, because afterwards activeProfileId() would already fall
        // back to DEFAULT_ID. The write below then makes the stored key match.
        val activeDeleted = activeProfileId() == id
        if (!current.removeAll { it.id == id }) return false
        write(current)
        if (activeDeleted) prefs.edit().putString(KEY_ACTIVE_PROFILE, DEFAULT_ID).apply()
        clearProfileData(id)
        return true
    }

    /**
     * Shared read-modify-write for single-profile edits. Returns false and writes nothing when the
     * id is absent.
     */
    private fun update(id: String, transform: (UserProfile) -> UserProfile): Boolean {
        val current = profiles().toMutableList()
        val index = current.indexOfFirst { it.id == id }
        if (index < 0) return false
        current[index] = transform(current[index])
        write(current)
        return true
    }

    /**
     * Reminders are cancelled with the scheduler before they are removed from their store.
     */
    private fun clearProfileData(profileId: String) {
        if (profileId == DEFAULT_ID) return
        val reminderStore = ProgramReminderStore(appContext)
        reminderStore.allForProfile(profileId).forEach { reminder ->
            ProgramReminderScheduler.cancel(appContext, reminder)
            reminderStore.remove(reminder.id)
        }
        val offlineStore = OfflineDownloadStore(appContext)
        offlineStore.allForProfile(profileId).forEach { item ->
            OfflineDownloadManager.delete(appContext, item.id)
        }
        // These names follow the base_id pattern that scopedPrefsName builds for non-default
        // profiles.
        appContext.getSharedPreferences("meintv_series_progress_$profileId", Context.MODE_PRIVATE).edit().clear().apply()
        appContext.getSharedPreferences("meintv_library_$profileId", Context.MODE_PRIVATE).edit().clear().apply()
        appContext.getSharedPreferences("meintv_playback_progress_$profileId", Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Example: with active profile "p_123", base "meintv_library" becomes "meintv_library_p_123".
     * The default profile uses the base name unchanged.
     */
    fun scopedPrefsName(base: String): String =
        if (activeProfileId() == DEFAULT_ID) base else "${base}_${activeProfileId()}"

    /**
     * A null pinHash is written as an empty string, which profiles() reads back as null.
     */
    private fun write(items: List<UserProfile>) {
        val array = JSONArray()
        items.forEach { profile ->
            array.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("createdAtMs", profile.createdAtMs)
                    .put("avatar", profile.avatar)
                    .put("isChild", profile.isChild)
                    .put("maxAge", profile.maxAge)
                    .put("pinHash", profile.pinHash.orEmpty())
            )
        }
        prefs.edit().putString(KEY_PROFILES, array.toString()).apply()
    }

    /**
     * createdAtMs of 0 marks the default profile as having no real creation time.
     */
    private fun defaultProfile() = UserProfile(
        id = DEFAULT_ID,
        name = "Standard",
        createdAtMs = 0L,
        avatar = DEFAULT_AVATAR,
        isChild = false,
        maxAge = 18
    )

    /**
     * A fixed prefix and separator go before the digits. Each digest byte becomes two lowercase
     * hex characters, giving 64 characters.
     */
    private fun hashPin(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("Tivexa|$pin".toByteArray())
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    companion object {
        const val MAX_PROFILES = 5
        const val DEFAULT_ID = "default"
        const val DEFAULT_AVATAR = ""
        val AGE_LIMITS = intArrayOf(0, 6, 12, 16)
        val AVATARS = emptyList<String>()
        private const val PREFS = "meintv_profiles"
        private const val KEY_PROFILES = "profiles_json"
        private const val KEY_ACTIVE_PROFILE = "active_profile"
        private const val KEY_PARENT_PIN_HASH = "parent_pin_hash"
        private const val KEY_PARENT_PIN_FAILED_ATTEMPTS = "parent_pin_failed_attempts"
        private const val KEY_PARENT_PIN_LOCKED_UNTIL = "parent_pin_locked_until"
        /**
         * Five failures in a row lock parent PIN checks for PARENT_PIN_LOCKOUT_MS, which is 30
         * seconds.
         */
        private const val MAX_PARENT_PIN_ATTEMPTS = 5
        private const val PARENT_PIN_LOCKOUT_MS = 30_000L
    }
}
