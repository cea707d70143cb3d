/*
 * Downloads an XMLTV guide with a blocking OkHttp call and reads it with a streaming pull parser,
 * one programme element at a time. Each programme's start and stop attributes go through
 * parseDate; its title and desc children are read, and it is kept only if its channel is allowed
 * and it overlaps the time window. The result groups programmes by channel id, each list sorted by
 * start.
 */
package com.example.meintv

import android.util.Xml
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object EpgRepository {
    /**
     * Downloads an XMLTV document and returns the programmes per channel that overlap the
     * window from two hours ago to 24 hours ahead, sorted by start time. If [wantedChannels]
     * contains non-blank ids, only those channels are kept.
     */
    fun load(url: String, wantedChannels: Set<String>? = null): Map<String, List<Program>> {
        val request = Request.Builder().url(url).get()
            .header("User-Agent", MeinTvNetwork.userAgent()).build()
        return MeinTvNetwork.client(60_000).newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("EPG-Server antwortet mit HTTP ${response.code}")
            val body = response.body ?: throw IllegalStateException("EPG-Server hat eine leere Antwort geliefert.")
            val parser = Xml.newPullParser()
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(body.byteStream(), null)
            val now = System.currentTimeMillis()
            val windowStart = now - 2 * 60 * 60 * 1000L
            val windowEnd = now + 24 * 60 * 60 * 1000L
            val result = mutableMapOf<String, MutableList<Program>>()
            // Null means no filtering; blank ids are dropped, and if none remain, every channel is
            // kept.
            val allowed = wantedChannels?.filter { it.isNotBlank() }?.toHashSet()?.takeIf { it.isNotEmpty() }
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "programme") {
                    // A missing channel becomes blank, and the check below drops it.
                    val channel = parser.getAttributeValue(null, "channel") ?: ""
                    val start = parseDate(parser.getAttributeValue(null, "start"))
                    val stop = parseDate(parser.getAttributeValue(null, "stop"))
                    val relevant = allowed == null || channel in allowed
                    var title = "Sendung"; var description = ""
                    var event = parser.next()
                    // Consumes everything up to the closing programme tag, so unknown child
                    // elements are skipped.
                    while (!(event == XmlPullParser.END_TAG && parser.name == "programme")) {
                        // nextText is called even for filtered channels, so the parser still moves
                        // past the element's text.
                        if (event == XmlPullParser.START_TAG) when (parser.name) {
                            "title" -> parser.nextText().also { if (relevant) title = it.ifBlank { "Sendung" } }
                            "desc" -> parser.nextText().also { if (relevant) description = it }
                            else -> Unit
                        }
                        event = parser.next()
                    }
                    // Overlap test: at 12:00, 09:00–10:30 is kept because it stops after 10:00,
                    // while 09:00–09:50 is dropped. An unparsed stop of 0 is always dropped.
                    if (relevant && channel.isNotBlank() && stop >= windowStart && start <= windowEnd) {
                        result.getOrPut(channel) { mutableListOf() }.add(Program(channel, start, stop, title, description))
                    }
                }
                parser.next()
            }
            result.mapValues { (_, programs) -> programs.sortedBy(Program::start) }
        }
    }
    private fun parseDate(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0
        val value = raw.trim()
        // Patterns are tried in order, and the first that parses wins; a ParseException moves on
        // to the next pattern.
        for (pattern in listOf("yyyyMMddHHmmss Z", "yyyyMMddHHmmssZ", "yyyyMMddHHmmss", "yyyyMMddHHmm Z", "yyyyMMddHHmmZ")) {
            try {
                val format = SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = true
                    // A value with no sign or space carries no offset and is read in the device
                    // time zone.
                    if ('+' !in value && '-' !in value && ' ' !in value) timeZone = TimeZone.getDefault()
                }
                return format.parse(value)?.time ?: 0
            } catch (_: Exception) { /* next */ }
        }
        return 0
    }
}
