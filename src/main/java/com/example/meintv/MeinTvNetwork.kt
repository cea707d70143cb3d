/*
 * Builds and caches the app's OkHttpClient from AppSettings, optionally resolving host names
 * through DNS over HTTPS with the system resolver as backup. initialize must run first to store
 * the application context, or client and userAgent fail. Settings are read again on every client
 * call, and invalidate forces the next call to build a new client.
 */
package com.example.meintv

import android.content.Context
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Zentrale OkHttp-Konfiguration mit optionalem DNS over HTTPS.
 * Der Client wird gecacht, solange sich DNS- und Timeout-Einstellungen nicht ändern.
 */
object MeinTvNetwork {
    /**
     * Volatile so that a context stored by initialize on one thread is visible to client and
     * userAgent on other threads.
     */
    @Volatile private var appContext: Context? = null
    private val lock = Any()
    /**
     * Key and client are read and written only under lock, so they always change together.
     */
    private var cachedKey: String? = null
    private var cachedClient: OkHttpClient? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
        invalidate()
    }

    fun invalidate() {
        synchronized(lock) {
            cachedKey = null
            cachedClient = null
        }
    }

    fun client(readTimeoutOverrideMs: Int? = null): OkHttpClient {
        val context = appContext ?: error("MeinTvNetwork wurde noch nicht initialisiert.")
        val settings = AppSettings(context)
        val readTimeout = readTimeoutOverrideMs ?: settings.readTimeoutMs
        // Example: provider GOOGLE, an empty custom URL, connect 10000 and an override of 30000
        // give the key "GOOGLE||10000|30000".
        val key = listOf(
            settings.appDnsProvider.name,
            settings.customDohUrl,
            settings.connectTimeoutMs.toString(),
            readTimeout.toString()
        ).joinToString("|")

        synchronized(lock) {
            // A different key falls through and replaces the cached client, so calls that
            // alternate read timeout overrides build a new client each time.
            cachedClient?.takeIf { cachedKey == key }?.let { return it }

            val builder = OkHttpClient.Builder()
                .connectTimeout(settings.connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)

            // When createAppDns returns null, no resolver is set and OkHttp keeps its default.
            createAppDns(settings)?.let { dns ->
                builder.dns(FallbackDns(dns))
            }

            val client = builder.build()
            cachedKey = key
            cachedClient = client
            return client
        }
    }

    /**
     * Goes through client(), so it may build and cache a client with the settings' read timeout.
     */
    fun dns(): Dns = client().dns

    fun userAgent(): String {
        val context = appContext ?: error("MeinTvNetwork wurde noch nicht initialisiert.")
        return AppSettings(context).userAgent()
    }

    /** Fällt auf System-DNS zurück, wenn der primäre Resolver scheitert oder nichts liefert. */
    private class FallbackDns(private val primary: Dns) : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            return try {
                // An empty answer counts as a failure; an exception thrown by the system lookup
                // itself still reaches the caller.
                primary.lookup(hostname).takeIf { it.isNotEmpty() } ?: Dns.SYSTEM.lookup(hostname)
            } catch (_: Exception) {
                Dns.SYSTEM.lookup(hostname)
            }
        }
    }

    private fun createAppDns(settings: AppSettings): Dns? {
        val endpoint = when (settings.appDnsProvider) {
            // SYSTEM returns null from the whole function, not just from the when.
            AppSettings.AppDnsProvider.SYSTEM -> return null
            AppSettings.AppDnsProvider.CLOUDFLARE -> "https://cloudflare-dns.com/dns-query"
            AppSettings.AppDnsProvider.GOOGLE -> "https://dns.google/dns-query"
            AppSettings.AppDnsProvider.QUAD9 -> "https://dns.quad9.net/dns-query"
            AppSettings.AppDnsProvider.CUSTOM -> normalizeDohUrl(settings.customDohUrl) ?: return null
        }
        val url = endpoint.toHttpUrlOrNull() ?: return null
        val dohClient = OkHttpClient.Builder()
            .connectTimeout(settings.connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(settings.readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .build()
        // A failure while building the resolver yields null, so the client falls back to default
        // DNS.
        return runCatching { DnsOverHttps.Builder().client(dohClient).url(url).build() }
            .getOrElse { null }
    }

    private fun normalizeDohUrl(raw: String): String? {
        val value = raw.trim().takeIf { it.isNotBlank() } ?: return null
        val withScheme = if (value.startsWith("https://", ignoreCase = true)) value else "https://$value"
        val afterScheme = withScheme.substringAfter("https://")
        return if ('/' in afterScheme) withScheme else "$withScheme/dns-query"
    }
}
