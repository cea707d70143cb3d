/*
 * Persists program reminders as one JSON array string in a private preferences file, each keyed by
 * source, channel, program start and profile. add and remove load the reminders of every profile,
 * change that list and write the whole array back through save, while all and isScheduled narrow
 * the decoded list to the profile that ProfileStore reports as active. Reading is lenient:
 * malformed entries are skipped and an unparsable array yields an empty list.
 */
package com.example.meintv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class ProgramReminderStore(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("program_reminders", Context.MODE_PRIVATE)

    /**
     * Joins source id, channel id and program start with "|" and prefixes the active profile id
     * unless it is "default"; e.g. source "s1", channel "42", start 1000 gives "p2|s1|42|1000"
     * under profile "p2" but "s1|42|1000" under "default".
     */
    fun reminderId(item: MediaEntry, program: Program): String {
        val profileId = ProfileStore(context).activeProfileId()
        val base = item.sourceId + "|" + item.id + "|" + program.start
        return if (profileId == "default") base else profileId + "|" + base
    }

    /**
     * Decodes the full stored array on each call, then looks for the id the active profile would
     * produce for this channel and program.
     */
    fun isScheduled(item: MediaEntry, program: Program): Boolean {
        val id = reminderId(item, program)
        return all().any { it.id == id }
    }

    fun add(item: MediaEntry, program: Program, minutesBefore: Int = 5): ProgramReminder {
        val profileId = ProfileStore(context).activeProfileId()
        val reminder = ProgramReminder(
            id = reminderId(item, program),
            sourceId = item.sourceId,
            channelId = item.id,
            channelName = item.name,
            programTitle = program.title,
            startMs = program.start,
            stopMs = program.stop,
            minutesBefore = minutesBefore,
            profileId = profileId
        )
        // Dropping any entry with the same id before appending makes add an upsert, so re-adding a
        // program replaces its old reminder (e.g. with a new minutesBefore) instead of duplicating
        // it; starting from allProfiles keeps other profiles' reminders in the rewritten array.
        save(allProfiles().filterNot { it.id == reminder.id } + reminder)
        return reminder
    }

    fun remove(id: String) {
        // Matches the id across all profiles; an unknown id rewrites the same list unchanged.
        save(allProfiles().filterNot { it.id == id })
    }

    fun all(): List<ProgramReminder> {
        return allForProfile(ProfileStore(context).activeProfileId())
    }

    fun allForProfile(profileId: String): List<ProgramReminder> {
        return allProfiles().filter { it.profileId == profileId }
    }

    fun allProfiles(): List<ProgramReminder> {
        // Any parse failure, such as stored text that is not a JSON array, is caught here and
        // returns an empty list.
        return runCatching {
            val array = JSONArray(prefs.getString(KEY_ITEMS, "[]") ?: "[]")
            buildList {
                for (index in 0 until array.length()) {
                    // Elements that are not objects or have a blank id are skipped instead of
                    // failing the whole read.
                    val obj = array.optJSONObject(index) ?: continue
                    val id = obj.optString("id")
                    if (id.isBlank()) continue
                    // Missing fields fall back to org.json defaults (empty strings, 0 for times),
                    // minutesBefore to 5, and a missing or blank profileId maps to "default".
                    add(
                        ProgramReminder(
                            id = id,
                            sourceId = obj.optString("sourceId"),
                            channelId = obj.optString("channelId"),
                            channelName = obj.optString("channelName"),
                            programTitle = obj.optString("programTitle"),
                            startMs = obj.optLong("startMs"),
                            stopMs = obj.optLong("stopMs"),
                            minutesBefore = obj.optInt("minutesBefore", 5),
                            profileId = obj.optString("profileId").ifBlank { "default" }
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun save(items: List<ProgramReminder>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("profileId", item.profileId)
                    put("sourceId", item.sourceId)
                    put("channelId", item.channelId)
                    put("channelName", item.channelName)
                    put("programTitle", item.programTitle)
                    put("startMs", item.startMs)
                    put("stopMs", item.stopMs)
                    put("minutesBefore", item.minutesBefore)
                }
            )
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following read already sees the new array.
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply()
    }

    companion object {
        private const val KEY_ITEMS = "items"
    }
}
