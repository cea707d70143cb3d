/*
 * Runs a connectivity check for the current IPTV source and returns a text report plus a pass
 * flag. run resolves the source and its host, then probes in order: a DNS lookup through the
 * shared client's resolver, a GET to the Xtream API or playlist URL, and, if a last live stream is
 * stored, a one-byte range GET to it. Each probe yields a ProbeResult that format turns into one
 * report line. The calls block until they finish, so run must be called off the Android main
 * thread.
 */
package com.example.meintv

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.dnsoverhttps.DnsOverHttps

object NetworkDiagnostics {
    /**
     * allCoreChecksPassed is true only when DNS and server pass and the stream probe either passed
     * or was skipped.
     */
    data class Report(
        val text: String,
        val allCoreChecksPassed: Boolean
    )

    fun run(context: Context): Report {
        val appContext = context.applicationContext
        /**
         * With no current source, nothing is probed and the report fails at once.
         */
        val store = SourceStore(appContext)
        val source = store.current()
            ?: return Report("Keine IPTV-Quelle eingerichtet. Bitte zuerst eine Quelle hinzufügen.", false)
        val settings = AppSettings(appContext)
        val probeUrl = sourceProbeUrl(source)
        /**
         * The host comes from the probe URL first, then the Xtream server, then the M3U URL; a
         * missing probe URL still fails below even if a fallback supplied a host.
         */
        val host = probeUrl?.toHttpUrlOrNull()?.host
            ?: source.xtreamServer.toHttpUrlOrNull()?.host
            ?: source.m3uUrl.toHttpUrlOrNull()?.host
            ?: return Report("Die aktuelle Quelle enthält keine gültige Serveradresse.", false)
        if (host.isBlank() || probeUrl.isNullOrBlank()) return Report("Die aktuelle Quelle enthält keine gültige Serveradresse.", false)

        /**
         * The DNS probe uses this client's resolver, so it tests the same lookup path that
         * streaming uses; the printed provider label is taken from settings.
         */
        val client = MeinTvNetwork.client()

        val dns = probeDns(client.dns, host, settings.appDnsProvider.label)
        val server = probeHttp(
            client = client,
            url = probeUrl,
            label = if (source.isXtream) "Xtream-API" else "Playlist-Server",
            userAgent = settings.userAgent()
        )
        /**
         * The stream probe only runs when this source has a recorded last live stream with a
         * non-blank URL.
         */
        val lastLive = store.lastLive(source.id)?.streamUrl
        val stream = if (lastLive.isNullOrBlank()) null else probeHttp(
            client = client,
            url = lastLive,
            label = "Live-Stream",
            userAgent = settings.userAgent(),
            rangeProbe = true
        )

        val lines = mutableListOf<String>()
        lines += "Quelle: ${source.name}"
        lines += "Server: $host"
        lines += "Tivexa-DNS: ${settings.appDnsProvider.label}"
        lines += ""
        lines += format(dns)
        lines += format(server)
        if (stream != null) lines += format(stream) else lines += "○ Live-Stream: kein zuletzt verwendeter Sender zum Testen"
        lines += ""
        /**
         * The branches are checked in order, so a DNS failure is reported ahead of the server
         * result. Example: DNS and server pass but the stream returns 404, giving the third
         * message and a false report flag.
         */
        val allCore = dns.ok && server.ok
        lines += when {
            allCore && stream?.ok == true -> "Ergebnis: DNS, IPTV-Server und Live-Stream sind erreichbar."
            allCore && stream == null -> "Ergebnis: DNS und IPTV-Server sind erreichbar. Für den Streamtest einmal einen Live-Sender starten."
            allCore -> "Ergebnis: Server ist erreichbar, aber der letzte Live-Stream antwortet nicht korrekt."
            !dns.ok -> "Ergebnis: DNS-Auflösung fehlgeschlagen. Prüfe Tivexa-DNS bzw. die Netzwerkverbindung."
            else -> "Ergebnis: DNS funktioniert, aber der IPTV-Server antwortet nicht korrekt."
        }

        return Report(
            text = lines.joinToString("\n"),
            allCoreChecksPassed = allCore && (stream == null || stream.ok)
        )
    }

    private fun sourceProbeUrl(source: SourceProfile): String? {
        if (source.isXtream) {
            val clean = source.xtreamServer.trim().trimEnd('/')
            val base = "$clean/player_api.php".toHttpUrlOrNull() ?: return null
            return base.newBuilder()
                .addQueryParameter("username", source.xtreamUser)
                .addQueryParameter("password", source.xtreamPassword)
                .build()
                .toString()
        }
        // For playlist sources the trimmed M3U URL is probed directly, and a blank URL counts as
        // missing.
        return source.m3uUrl.trim().takeIf { it.isNotBlank() }
    }

    private fun buildClient(settings: AppSettings): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(settings.connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(settings.readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .callTimeout(settings.connectTimeoutMs.toLong() + settings.readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)

        createAppDns(settings)?.let { builder.dns(it) }
        return builder.build()
    }

    private fun createAppDns(settings: AppSettings): DnsOverHttps? {
        val url = when (settings.appDnsProvider) {
            AppSettings.AppDnsProvider.SYSTEM -> return null
            AppSettings.AppDnsProvider.CLOUDFLARE -> "https://cloudflare-dns.com/dns-query"
            AppSettings.AppDnsProvider.GOOGLE -> "https://dns.google/dns-query"
            AppSettings.AppDnsProvider.QUAD9 -> "https://dns.quad9.net/dns-query"
            AppSettings.AppDnsProvider.CUSTOM -> normalizeDohUrl(settings.customDohUrl) ?: return null
        }
        val dohUrl = url.toHttpUrlOrNull() ?: return null
        val bootstrapClient = OkHttpClient.Builder()
            .connectTimeout(settings.connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(settings.readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .build()
        return runCatching {
            DnsOverHttps.Builder()
                .client(bootstrapClient)
                .url(dohUrl)
                .build()
        }.getOrNull()
    }

    private fun normalizeDohUrl(raw: String): String? {
        var value = raw.trim()
        if (value.isBlank()) return null
        if (!value.startsWith("https://", ignoreCase = true)) value = "https://$value"
        val path = value.substringAfter("https://")
        return if (path.contains('/')) value else "$value/dns-query"
    }

    /**
     * The duration covers only the lookup; an empty address list counts as failure, and the text
     * pluralises, for example "3 IPs in 42 ms · schnell".
     */
    private fun probeDns(dns: Dns, host: String, provider: String): ProbeResult {
        val start = SystemClock.elapsedRealtime()
        return try {
            val addresses = dns.lookup(host)
            val duration = SystemClock.elapsedRealtime() - start
            if (addresses.isEmpty()) ProbeResult(false, "DNS ($provider)", "keine IP-Adresse gefunden")
            else ProbeResult(true, "DNS ($provider)", "${addresses.size} IP${if (addresses.size == 1) "" else "s"} in ${duration} ms${speedHint(duration)}")
        } catch (e: Exception) {
            ProbeResult(false, "DNS ($provider)", shortError(e))
        }
    }

    private fun probeHttp(
        client: OkHttpClient,
        url: String,
        label: String,
        userAgent: String,
        rangeProbe: Boolean = false
    ): ProbeResult {
        val httpUrl = url.toHttpUrlOrNull()
            ?: return ProbeResult(false, label, "ungültige URL")
        val builder = Request.Builder()
            .url(httpUrl)
            .get()
            .header("User-Agent", userAgent)
        // Requesting only byte 0, without compression, keeps the download tiny; a 206 Partial
        // Content reply falls in 200..399 and passes.
        if (rangeProbe) {
            builder.header("Range", "bytes=0-0")
            builder.header("Accept-Encoding", "identity")
        }
        val start = SystemClock.elapsedRealtime()
        return try {
            // The body is never read; use closes the response, and any 2xx or 3xx status counts as
            // reachable.
            client.newCall(builder.build()).execute().use { response ->
                val duration = SystemClock.elapsedRealtime() - start
                val ok = response.code in 200..399
                ProbeResult(ok, label, "HTTP ${response.code} in ${duration} ms${speedHint(duration)}")
            }
        } catch (e: Exception) {
            ProbeResult(false, label, shortError(e))
        }
    }

    /**
     * Thresholds in milliseconds: 180 gives "schnell", 250 to 999 gives "ok", and 1000 or more
     * gives "langsam".
     */
    private fun speedHint(ms: Long): String = when {
        ms < 250 -> " · schnell"
        ms < 1_000 -> " · ok"
        else -> " · langsam"
    }

    /**
     * Keeps only the first line of the message, cut to 120 characters; a blank message leaves just
     * the class name, and a blank class name becomes "Fehler".
     */
    private fun shortError(error: Throwable): String {
        val type = error.javaClass.simpleName.ifBlank { "Fehler" }
        val message = error.message?.lineSequence()?.firstOrNull()?.take(120)?.takeIf { it.isNotBlank() }
        return if (message == null) type else "$type: $message"
    }

    /**
     * Produces lines such as "✓ Xtream-API: HTTP 200 in 310 ms · ok".
     */
    private fun format(result: ProbeResult): String =
        "${if (result.ok) "✓" else "✕"} ${result.label}: ${result.detail}"

    private data class ProbeResult(
        val ok: Boolean,
        val label: String,
        val detail: String
    )
}
