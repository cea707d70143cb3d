/*
 * Holds EPG programme lists in one read-only map that merge replaces as a whole, and @Volatile
 * makes each new map visible to other threads. Lookups by MediaEntry try key() first and then the
 * raw tvgId; the channel-id overloads read a single key.
 */
package com.example.meintv

/**
 * Speichert EPG-Programme im RAM. Der Key ist die tvg-id und zusätzlich stream:id,
 * damit die Anzeige auch ohne passende EPG-ID funktioniert.
 */
object EpgCache {
    @Volatile
    var programs: Map<String, List<Program>> = emptyMap()

    /**
     * A null or blank tvgId falls back to the stream key; for example, tvgId null and id 42 give
     * "stream:42".
     */
    fun key(item: MediaEntry): String = item.tvgId?.takeIf { it.isNotBlank() } ?: "stream:${item.id}"

    fun merge(item: MediaEntry, list: List<Program>) {
        if (list.isEmpty()) return
        // Works on a copy and then assigns it, so readers never see a half-updated map.
        val map = programs.toMutableMap()
        map[key(item)] = list
        // Stores the same list under tvgId and under the stream key so either lookup finds it.
        // With a blank tvgId, the first and last puts hit the same stream key.
        item.tvgId?.takeIf { it.isNotBlank() }?.let { map[it] = list }
        map["stream:${item.id}"] = list
        programs = map
    }

    fun current(item: MediaEntry?, now: Long = System.currentTimeMillis()): Program? {
        if (item == null) return null
        // A programme is current when start <= now < stop. Lists are scanned in stored order, and
        // the first match wins.
        programs[key(item)]?.firstOrNull { now < it.stop && now >= it.start }?.let { return it }
        item.tvgId?.let { programs[it]?.firstOrNull { p -> now < p.stop && now >= p.start } }?.let { return it }
        return null
    }

    fun next(item: MediaEntry?, now: Long = System.currentTimeMillis()): Program? {
        if (item == null) return null
        // Takes the first programme in list order starting at or after now, so one starting
        // exactly now counts as both current and next.
        programs[key(item)]?.firstOrNull { it.start >= now }?.let { return it }
        item.tvgId?.let { programs[it]?.firstOrNull { p -> p.start >= now } }?.let { return it }
        return null
    }

    fun list(item: MediaEntry?): List<Program> {
        if (item == null) return emptyList()
        return programs[key(item)] ?: item.tvgId?.let { programs[it] } ?: emptyList()
    }

    /**
     * Looks up only that exact key; a null or blank channelId returns null.
     */
    fun current(channelId: String?, now: Long = System.currentTimeMillis()): Program? =
        channelId?.takeIf { it.isNotBlank() }?.let { programs[it] }?.firstOrNull { now < it.stop && now >= it.start }

    fun next(channelId: String?, now: Long = System.currentTimeMillis()): Program? =
        channelId?.takeIf { it.isNotBlank() }?.let { programs[it] }?.firstOrNull { it.start >= now }
}
