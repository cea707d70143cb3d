/*
 * Keeps the direct-distribution license state in two stores: plain shared preferences for status,
 * timestamps and flags, and a separate secure string store for the license id, recovery proof and
 * verification keys. Public reads such as snapshot, installationId and trialDaysRemaining first
 * make sure a local trial start and a TRIAL status exist. hasPermanentOfflineLicense can mark the
 * app LICENSED from a stored proof without any network call. sync is the server path: it passes an
 * offline-proof check, a check-interval gate and a failure backoff, records the attempt, registers
 * the trial once, then fetches the entitlement, which applyEntitlement writes into both stores.
 * Pairing, pairing status and sync run HTTP through enqueue and return their callers' results
 * through onMain.
 */
package com.example.meintv

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Lizenzclient für die Direct-Verteilung: verwaltet Testphase, serverseitige
 * Berechtigung, lokalen Cache sowie Checkout- und Wiederherstellungs-URLs.
 */
object DirectLicenseClient {
    const val PRODUCTION_LICENSE_SERVER_URL = "https://license.vendor.example"
    const val TEST_LICENSE_SERVER_URL = "https://license-test.vendor.example"
    /**
     * Name of the plain preferences file that holds status, detail, timestamps and the
     * registration flag.
     */
    private const val PREFS = "tivexa_direct_license"
    /**
     * Name passed to SecureStringStore for the license id, recovery proof and verification keys.
     */
    private const val SECRET_PREFS = "tivexa_direct_license_secret"
    private const val KEY_INSTALLATION_ID = "installation_id"
    private const val KEY_STATUS = "status"
    private const val KEY_DETAIL = "detail"
    private const val KEY_LAST_CHECK_MS = "last_check_ms"
    private const val KEY_LAST_ATTEMPT_MS = "last_attempt_ms"
    private const val KEY_TRIAL_STARTED_AT_MS = "trial_started_at_ms"
    private const val KEY_TRIAL_EXPIRES_AT_MS = "trial_expires_at_ms"
    /**
     * Neither this key nor the installation id is cleared when the server changes or the recovery
     * test cache is cleared, so the local trial clock keeps running across both.
     */
    private const val KEY_LOCAL_TRIAL_START_MS = "local_trial_start_ms"
    private const val KEY_SERVER_REGISTERED = "server_registered"
    private const val KEY_PURCHASED_AT_MS = "purchased_at_ms"
    private const val KEY_OFFLINE_VERIFIED_AT_MS = "offline_verified_at_ms"
    private const val KEY_LICENSE_SERVER_BASE_URL = "license_server_base_url"
    private const val SECRET_LICENSE_ID = "license_id"
    private const val SECRET_RECOVERY_PROOF = "recovery_proof"
    private const val SECRET_VERIFICATION_KEYS = "verification_keys"
    /**
     * One day is 86,400,000 ms; the check intervals and trial length below are multiples of it.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L
    private const val TRIAL_DAYS = 5L
    /**
     * Check interval used while no purchase time is stored and during the first 42 days after a
     * purchase.
     */
    private val INITIAL_CHECK_INTERVAL_MS = 4 * DAY_MS
    private val FREQUENT_CHECK_WINDOW_MS = 42 * DAY_MS
    private val MATURE_CHECK_INTERVAL_MS = 30 * DAY_MS
    /**
     * Fifteen minutes between non-forced server attempts, counted from the last attempt whether or
     * not it succeeded.
     */
    private const val FAILURE_BACKOFF_MS = 15L * 60L * 1000L
    private const val CHECKOUT_URL = "https://vendor.example/kaufen"
    private const val ACTIVATE_URL = "https://vendor.example/aktivieren"
    private const val RESTORE_URL = "https://vendor.example/lizenz-wiederherstellen"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Posts callbacks onto the main thread when onMain is called from an OkHttp worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Liefert die eingebaute oder eine gültige überschriebene Lizenzserver-Adresse. */
    fun licenseServerBaseUrl(context: Context): String {
        // The built-in fallback is the normalized test address; the production address is used
        // only if that one fails validation.
        val supported = normalizeLicenseServerUrl(TEST_LICENSE_SERVER_URL).getOrDefault(PRODUCTION_LICENSE_SERVER_URL)

        // A missing or whitespace-only stored override becomes an empty string here, so both cases
        // take the built-in address.
        val override = prefs(context)
            .getString(KEY_LICENSE_SERVER_BASE_URL, null)
            ?.trim()
            .orEmpty()
        if (override.isBlank()) {
            return supported
        }
        // A stored override that no longer passes validation is ignored rather than reported, and
        // the built-in address is returned instead.
        return normalizeLicenseServerUrl(override).getOrDefault(supported)
    }

    fun licenseServerOverrideAvailable(): Boolean = true

    /** Setzt eine alternative Lizenzserver-Adresse; ein Wechsel verwirft den umgebungsgebundenen Lizenzzustand. */
    fun setLicenseServerBaseUrl(context: Context, rawUrl: String): Result<String> {
        // Validation failures pass through as a failed Result and nothing is written; on success
        // the normalized form, without trailing slashes, is returned.
        return normalizeLicenseServerUrl(rawUrl).map { normalized ->
            val appContext = context.applicationContext
            // Compares against the address in effect now, so setting the same address again keeps
            // every cached license value.
            val previous = licenseServerBaseUrl(appContext)
            if (previous != normalized) {
                prefs(appContext)
                    .edit()
                    .putString(KEY_LICENSE_SERVER_BASE_URL, normalized)
                    .commit()
                resetEnvironmentBoundLicenseState(appContext)
            }
            normalized
        }
    }

    /** Entfernt die Überschreibung und stellt die eingebaute Serveradresse wieder her. */
    fun resetLicenseServerBaseUrl(context: Context): String {
        val appContext = context.applicationContext
        // The environment-bound state is dropped even when no override existed, so calling this
        // always forces a fresh server round.
        prefs(appContext).edit().remove(KEY_LICENSE_SERVER_BASE_URL).commit()
        resetEnvironmentBoundLicenseState(appContext)
        return licenseServerBaseUrl(appContext)
    }

    private fun normalizeLicenseServerUrl(rawUrl: String): Result<String> = runCatching {
        // Trailing slashes are removed so callers can append paths such as "/api/v1/..." without
        // producing a double slash.
        val candidate = rawUrl.trim().trimEnd('/')
        require(candidate.isNotBlank()) { "Serveradresse fehlt." }

        val uri = Uri.parse(candidate)
        require(uri.scheme.equals("https", ignoreCase = true)) {
            "Die Lizenzserver-Adresse muss HTTPS verwenden."
        }
        require(!uri.host.isNullOrBlank()) { "Die Lizenzserver-Adresse enthält keinen gültigen Host." }

        // Only a bare base address is accepted; a query or fragment would break the paths appended
        // later.
        require(uri.query.isNullOrBlank() && uri.fragment.isNullOrBlank()) {
            "Query-Parameter oder Fragmente sind in der Basisadresse nicht erlaubt."
        }
        candidate
    }

    /** Verwirft Status, Nachweise und Prüfschlüssel der bisherigen Serverumgebung. */
    private fun resetEnvironmentBoundLicenseState(context: Context) {
        // Clears every server-derived value, including the registration flag, so the next sync
        // registers the trial again with the new server.
        prefs(context)
            .edit()
            .remove(KEY_STATUS)
            .remove(KEY_DETAIL)
            .remove(KEY_TRIAL_STARTED_AT_MS)
            .remove(KEY_TRIAL_EXPIRES_AT_MS)
            .remove(KEY_LAST_CHECK_MS)
            .remove(KEY_LAST_ATTEMPT_MS)
            .remove(KEY_SERVER_REGISTERED)
            .remove(KEY_PURCHASED_AT_MS)
            .remove(KEY_OFFLINE_VERIFIED_AT_MS)
            .commit()
        // The license id, proof and keys come from the previous server, so keeping them could let
        // hasPermanentOfflineLicense verify against the old environment.
        secrets(context).remove(SECRET_LICENSE_ID)
        secrets(context).remove(SECRET_RECOVERY_PROOF)
        secrets(context).remove(SECRET_VERIFICATION_KEYS)
    }

    /**
     * Returns a random UUID created on first use and kept afterwards; each call also makes sure
     * the local trial start and a status exist.
     */
    fun installationId(context: Context): String {
        val prefs = prefs(context)
        val existing = prefs.getString(KEY_INSTALLATION_ID, null)
            ?.takeIf { it.isNotBlank() }
        if (existing != null) {
            ensureLocalTrialStarted(context)
            return existing
        }
        val created = UUID.randomUUID().toString()
        // apply writes asynchronously, but the in-memory preferences already hold the value, so
        // later reads in this process see the same id.
        prefs.edit().putString(KEY_INSTALLATION_ID, created).apply()
        ensureLocalTrialStarted(context)
        return created
    }

    /**
     * Builds a read-only view of the cached state; zero timestamps become null and a stored status
     * string that is not an enum name becomes UNKNOWN.
     */
    fun snapshot(context: Context): DirectLicenseSnapshot {
        // Runs first, so a missing or blank status is stored as TRIAL before it is read.
        ensureLocalTrialStarted(context)
        val prefs = prefs(context)
        return DirectLicenseSnapshot(
            status = runCatching {
                DirectLicenseStatus.valueOf(
                    prefs.getString(KEY_STATUS, DirectLicenseStatus.UNKNOWN.name)
                        ?: DirectLicenseStatus.UNKNOWN.name
                )
            }
                .getOrDefault(DirectLicenseStatus.UNKNOWN),
            trialStartedAtMs = prefs.getLong(KEY_TRIAL_STARTED_AT_MS, 0L).takeIf { it > 0 },
            trialExpiresAtMs = prefs.getLong(KEY_TRIAL_EXPIRES_AT_MS, 0L).takeIf { it > 0 },
            detail = prefs.getString(KEY_DETAIL, null)
        )
    }

    /**
     * Checks the offline proof first, which can store LICENSED as a side effect, and only then
     * falls back to the cached server status.
     */
    fun isLicensed(context: Context): Boolean = hasPermanentOfflineLicense(context) ||
        snapshot(context).status == DirectLicenseStatus.LICENSED

    /** Prüft den gespeicherten Wiederherstellungsnachweis und speichert bei Erfolg den Lizenzstatus. */
    fun hasPermanentOfflineLicense(context: Context): Boolean {
        // Only the stored proof, cached keys, installation id and license id are passed in; a
        // non-null result is taken as a valid permanent license.
        val cachedVerification = DirectOfflineLicenseVerifier.verifyPermanent(
            recoveryProof(context),
            secrets(context).getString(SECRET_VERIFICATION_KEYS),
            installationId(context),
            licenseId(context)
        )
        if (cachedVerification != null) {
            // A successful check stores LICENSED and the purchase time, so snapshot and
            // currentCheckIntervalMs see it without asking the server.
            prefs(context)
                .edit()
                .putLong(KEY_OFFLINE_VERIFIED_AT_MS, System.currentTimeMillis())
                .putLong(KEY_PURCHASED_AT_MS, cachedVerification.purchasedAtMs)
                .putString(KEY_STATUS, DirectLicenseStatus.LICENSED.name)
                .putString(KEY_DETAIL, "Permanent offline license verified.")
                .apply()
            return true
        }
        return false
    }

    /**
     * Same call as hasPermanentOfflineLicense, including its write of the LICENSED status on
     * success.
     */
    fun isPermanentOffline(context: Context): Boolean = hasPermanentOfflineLicense(context)

    /**
     * Uses the server's trial end when one is cached, otherwise the local trial start plus five
     * days.
     */
    fun trialDaysRemaining(context: Context): Long {
        val expiresAt = snapshot(context).trialExpiresAtMs
            ?: (localTrialStart(context) + TRIAL_DAYS * DAY_MS)
        val now = System.currentTimeMillis()
        val remainingMs = expiresAt - now
        if (remainingMs <= 0) return 0
        // Rounds up to whole days: 1 ms left gives 1, exactly 2 days gives 2, and 2 days plus 1 ms
        // gives 3.
        return (remainingMs + DAY_MS - 1) / DAY_MS
    }

    fun trialDeviceKey(context: Context): String {
        // Reading the Android ID may throw or return nothing; failures, blank values and one
        // particular excluded value all lead to the installation-id input instead.
        val androidId = runCatching {
            Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim()?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
        val input = if (androidId != null) {
            "tivexa-direct-v1|de.tivexa.direct|$androidId"
        } else {
            "tivexa-direct-v1|de.tivexa.direct|install|${installationId(context)}"
        }
        // Hashes the chosen input with SHA-256 and renders each byte as two lowercase hex digits,
        // giving a 64-character key.
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    fun licenseId(context: Context): String? =
        secrets(context).getString(SECRET_LICENSE_ID)

    fun recoveryProof(context: Context): String? =
        secrets(context).getString(SECRET_RECOVERY_PROOF)

    /** Diagnoseangaben zum gecachten Lizenzstatus und zum Offline-Nachweis. */
    fun diagnostics(context: Context): PlayLicenseDiagnostics {
        val appContext = context.applicationContext
        // Reads the raw proof once so the parsed key id and the verification below both refer to
        // the same stored text.
        val proofJson = recoveryProof(appContext)
        val proof = proofJson?.let { runCatching { JSONObject(it) }.getOrNull() }
        val keyId = proof?.optString("key_id")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        // Runs the same verification as hasPermanentOfflineLicense but stores nothing, so this
        // report does not change the cached status.
        val verifies = DirectOfflineLicenseVerifier.verifyPermanent(
            proofJson,
            secrets(appContext).getString(SECRET_VERIFICATION_KEYS),
            installationId(appContext),
            licenseId(appContext)
        ) != null
        return PlayLicenseDiagnostics(
            storedStatus = prefs(appContext).getString(KEY_STATUS, DirectLicenseStatus.UNKNOWN.name)
                ?: DirectLicenseStatus.UNKNOWN.name,
            recoveryProofPresent = proof != null,
            recoveryProofValid = verifies,
            recoveryKeyId = keyId,
            purchaseTokenPresent = !licenseId(appContext).isNullOrBlank(),
            accountAccessPresent = false,
            lastSuccessfulServerCheckMs = prefs(appContext).getLong(KEY_LAST_CHECK_MS, 0L)
        )
    }

    /** Löscht den gecachten Status, damit die Wiederherstellung getestet werden kann. */
    fun clearCachedStatusForRecoveryTest(context: Context): Boolean {
        val appContext = context.applicationContext
        // Leaves the installation id, registration flag, purchase time and all secure values in
        // place, so a stored proof can restore LICENSED on the next check; returns whether the
        // synchronous commit succeeded.
        return prefs(appContext).edit()
            .remove(KEY_STATUS)
            .remove(KEY_DETAIL)
            .remove(KEY_TRIAL_STARTED_AT_MS)
            .remove(KEY_TRIAL_EXPIRES_AT_MS)
            .remove(KEY_LAST_CHECK_MS)
            .remove(KEY_LAST_ATTEMPT_MS)
            .commit()
    }

    /**
     * Adds the installation id and fixed platform, distribution and version values as query
     * parameters to the checkout address.
     */
    fun checkoutUri(context: Context): Uri = Uri.parse(CHECKOUT_URL)
        .buildUpon()
        .appendQueryParameter("installation_id", installationId(context))
        .appendQueryParameter("platform", "android")
        .appendQueryParameter("distribution", "direct")
        .appendQueryParameter("version", "3.0.49-staging")
        .build()

    /**
     * Builds the restore address with the same query parameters as checkoutUri.
     */
    fun restoreUri(context: Context): Uri = Uri.parse(RESTORE_URL)
        .buildUpon()
        .appendQueryParameter("installation_id", installationId(context))
        .appendQueryParameter("platform", "android")
        .appendQueryParameter("distribution", "direct")
        .appendQueryParameter("version", "3.0.49-staging")
        .build()

    /** Startet eine Geräte-Aktivierung und liefert Code und Bestätigungsadresse. */
    fun startPairing(context: Context, onResult: (Result<DirectPairingSession>) -> Unit) {
        val appContext = context.applicationContext
        // Sends the installation id and hashed device key so the server can tie the pairing to
        // this installation.
        val payload = JSONObject()
            .put("installation_id", installationId(appContext))
            .put("trial_device_key", trialDeviceKey(appContext))
            .put("product_id", "tivexa_lifetime")
            .put("platform", "android_tv")
            .put("distribution", "direct")
            .put("package_name", "de.tivexa.direct")
            .put("version_name", "3.0.49-staging")
            .put("version_code", 300049)
        val request = Request.Builder()
            .url("${licenseServerBaseUrl(appContext)}/api/v1/direct/pairing/start")
            .header("Accept", "application/json")
            .header("User-Agent", "Tivexa/3.0.49-staging Android-Direct")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()

        // The lambda runs on an OkHttp worker thread, so every result is passed on through onMain.
        enqueue(request) { body, statusCode ->
            if (statusCode !in 200..299 || body.isNullOrBlank()) {
                onMain {
                    onResult(Result.failure(IllegalStateException("Pairing-Server nicht erreichbar (HTTP $statusCode).")))
                }
                return@enqueue
            }

            val parsed = runCatching {
                val json = JSONObject(body)
                val pairingId = json.optString("pairing_id").trim()
                // The code is uppercased with the root locale, so the length check and the
                // displayed code do not depend on the device language.
                val deviceCode = json.optString("device_code").trim().uppercase(Locale.ROOT)
                val verificationUri = json.optString("verification_uri", ACTIVATE_URL)
                    .trim()
                    .ifBlank { ACTIVATE_URL }
                // When the server sends no complete address, one is built from the base
                // verification address with the device code as the "code" query parameter.
                val completeUri = json.optString("verification_uri_complete")
                    .trim()
                    .ifBlank {
                        Uri.parse(verificationUri).buildUpon()
                            .appendQueryParameter("code", deviceCode)
                            .build()
                            .toString()
                    }
                // Any failed requirement, or a body that is not JSON, makes runCatching return a
                // failure that reaches onResult instead of throwing.
                require(pairingId.length >= 16) { "pairing_id fehlt oder ist zu kurz" }
                require(deviceCode.length in 4..12) { "device_code fehlt" }
                require(completeUri.startsWith("https://")) { "verification_uri_complete muss HTTPS verwenden" }
                // Limits are clamped, not rejected: an expiry of 5 s becomes 60 s and 3600 s
                // becomes 1800 s; a poll of 1 s becomes 2 s and 60 s becomes 30 s.
                val expiresIn = json.optLong("expires_in_sec", 600L).coerceIn(60L, 30 * 60L)
                val poll = json.optLong("poll_interval_sec", 4L).coerceIn(2L, 30L)
                DirectPairingSession(
                    pairingId = pairingId,
                    deviceCode = deviceCode,
                    verificationUri = verificationUri,
                    verificationUriComplete = completeUri,
                    expiresAtMs = System.currentTimeMillis() + expiresIn * 1000L,
                    pollIntervalMs = poll * 1000L
                )
            }
            onMain { onResult(parsed) }
        }
    }

    /** Fragt den Zahlungsstatus einer laufenden Aktivierung ab. */
    fun checkPairingStatus(
        context: Context,
        session: DirectPairingSession,
        onResult: (DirectPairingStatus) -> Unit
    ) {
        // Once the local expiry has passed, EXPIRED is reported without a request.
        if (System.currentTimeMillis() >= session.expiresAtMs) {
            onMain { onResult(DirectPairingStatus(DirectPairingState.EXPIRED)) }
            return
        }
        // The pairing id and installation id go as query parameters, so the server can match the
        // poll to the session that startPairing created.
        val url = Uri.parse("${licenseServerBaseUrl(context)}/api/v1/direct/pairing/status")
            .buildUpon()
            .appendQueryParameter("pairing_id", session.pairingId)
            .appendQueryParameter("installation_id", installationId(context))
            .build()
            .toString()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "Tivexa/3.0.49-staging Android-Direct")
            .get()
            .build()
        enqueue(request) { body, statusCode ->
            val status = if (statusCode in 200..299 && !body.isNullOrBlank()) {
                runCatching {
                    val json = JSONObject(body)
                    val detail = json.optString("detail").takeIf { it.isNotBlank() }
                    // Several server words map to each state, for example "paid" and "licensed"
                    // both give PAID; any other word gives ERROR with the server detail if one was
                    // sent.
                    when (json.optString("status").trim().lowercase(Locale.ROOT)) {
                        "checkout_open", "pending", "created", "waiting" ->
                            DirectPairingStatus(DirectPairingState.PENDING, detail)
                        "active", "completed", "paid", "licensed" ->
                            DirectPairingStatus(DirectPairingState.PAID, detail)
                        "expired" -> DirectPairingStatus(DirectPairingState.EXPIRED, detail)
                        "canceled", "cancelled" -> DirectPairingStatus(DirectPairingState.CANCELLED, detail)
                        else -> DirectPairingStatus(DirectPairingState.ERROR, detail ?: "Unbekannter Aktivierungsstatus.")
                    }
                }.getOrDefault(
                    DirectPairingStatus(DirectPairingState.ERROR, "Ungültige Serverantwort.")
                )
            } else {
                DirectPairingStatus(DirectPairingState.ERROR, "Aktivierungsstatus konnte nicht geladen werden.")
            }
            onMain { onResult(status) }
        }
    }

    /**
     * Zeroing both timestamps makes the "> 0" guards in sync fail, so the next non-forced sync
     * goes to the server at once.
     */
    fun markNeedsRefresh(context: Context) {
        prefs(context).edit().putLong(KEY_LAST_CHECK_MS, 0L).putLong(KEY_LAST_ATTEMPT_MS, 0L).apply()
    }

    /** Gleicht die Berechtigung mit dem Server ab, sofern Prüfintervall und Backoff es zulassen. */
    fun sync(context: Context, force: Boolean = false, onFinished: () -> Unit = {}) {
        val appContext = context.applicationContext
        // Called for its side effect: the id, local trial start and status exist before anything
        // else reads them.
        installationId(appContext)
        // A verified offline proof ends the sync with no network request at all.
        if (hasPermanentOfflineLicense(appContext)) {
            onMain(onFinished)
            return
        }

        val prefs = prefs(appContext)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_CHECK_MS, 0L)
        val lastAttempt = prefs.getLong(KEY_LAST_ATTEMPT_MS, 0L)
        // For example, with a purchase 10 days ago and a last successful check 3 days ago, the
        // 4-day interval is not over and the sync stops here.
        val checkInterval = currentCheckIntervalMs(appContext, now)
        if (!force && last > 0L && now - last < checkInterval) {
            onMain(onFinished)
            return
        }
        // Independent of the interval gate: with a last attempt 10 minutes ago, a non-forced sync
        // stops even when the last success is old.
        if (!force && lastAttempt > 0L && now - lastAttempt < FAILURE_BACKOFF_MS) {
            onMain(onFinished)
            return
        }
        // Recorded before the request, so repeated or failed attempts are held back by the backoff
        // until fifteen minutes have passed.
        prefs.edit().putLong(KEY_LAST_ATTEMPT_MS, now).apply()

        // Registration is tried until a 2xx reply sets the flag; the entitlement is fetched
        // afterwards whether or not registration succeeded.
        if (!prefs.getBoolean(KEY_SERVER_REGISTERED, false)) {
            registerTrial(appContext) {
                fetchEntitlement(appContext, onFinished)
            }
        } else {
            fetchEntitlement(appContext, onFinished)
        }
    }

    /** Explizite Anfrage des Nutzers darf auch innerhalb des Backoff-Fensters erneut fragen. */
    fun forceCheck(context: Context, onFinished: () -> Unit = {}) {
        sync(context = context, force = true, onFinished = onFinished)
    }

    /**
     * Posts the trial registration and then always runs after, on the OkHttp thread, whatever the
     * outcome.
     */
    private fun registerTrial(context: Context, after: () -> Unit) {
        val payload = JSONObject()
            .put("installation_id", installationId(context))
            .put("trial_device_key", trialDeviceKey(context))
            .put("platform", "android")
            .put("distribution", "direct")
            .put("package_name", "de.tivexa.direct")
            .put("version_name", "3.0.49-staging")
            .put("version_code", 300049)
        val request = Request.Builder()
            .url("${licenseServerBaseUrl(context)}/api/v1/direct/trial/register")
            .header("Accept", "application/json")
            .header("User-Agent", "Tivexa/3.0.49-staging Android-Direct")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        enqueue(request) { body, statusCode ->
            if (statusCode in 200..299) {
                // Any 2xx reply marks the installation as registered, even one with an empty body.
                prefs(context).edit().putBoolean(KEY_SERVER_REGISTERED, true).apply()
                // A body that carries an entitlement is applied at once; parse or apply errors are
                // swallowed so that after still runs.
                body?.takeIf { it.isNotBlank() }?.let { payload ->
                    runCatching { applyEntitlement(context, JSONObject(payload)) }
                }
            }
            after()
        }
    }

    private fun fetchEntitlement(context: Context, onFinished: () -> Unit) {
        val url = Uri.parse("${licenseServerBaseUrl(context)}/api/v1/direct/entitlement")
            .buildUpon()
            .appendQueryParameter("installation_id", installationId(context))
            .appendQueryParameter("trial_device_key", trialDeviceKey(context))
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("distribution", "direct")
            .appendQueryParameter("version", "3.0.49-staging")
            .build()
            .toString()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "Tivexa/3.0.49-staging Android-Direct")
            .get()
            .build()
        enqueue(request) { body, statusCode ->
            if (statusCode in 200..299 && !body.isNullOrBlank()) {
                // Errors while parsing or applying count as not applied, the same as an unknown
                // status.
                val applied = runCatching { applyEntitlement(context, JSONObject(body)) }.getOrDefault(false)
                // The last-check time is set only after a known status was stored, so a failed or
                // unreadable reply leaves the interval gate open for the next attempt after the
                // backoff.
                if (applied) {
                    prefs(context).edit().putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis()).apply()
                }
            } else if (statusCode == 404 && snapshot(context).status == DirectLicenseStatus.UNKNOWN) {
                setFallbackTrial(context)
            }
            // onFinished is posted to the main thread on every path, including failures.
            onMain(onFinished)
        }
    }

    private fun applyEntitlement(context: Context, json: JSONObject): Boolean {
        // Unknown status words return false before anything is written, so an unreadable reply
        // cannot change the status, keys or proof.
        val status = when (json.optString("status").trim().lowercase(Locale.ROOT)) {
            "trial" -> DirectLicenseStatus.TRIAL
            "checking" -> DirectLicenseStatus.CHECKING
            "pending" -> DirectLicenseStatus.PENDING
            "purchased", "active", "licensed" -> DirectLicenseStatus.LICENSED
            "expired" -> DirectLicenseStatus.EXPIRED
            "error" -> DirectLicenseStatus.ERROR
            // Unbekannte Antworten dürfen keinen Zugriff freischalten; gespeicherte Beweise bleiben aber wirksam.
            else -> return false
        }
        val trialStartedAt = json.optLong("trial_started_at_ms", 0L)
        val trialExpiresAt = json.optLong("trial_expires_at_ms", 0L)
        val purchasedAt = json.optLong("purchased_at_ms", 0L)
        val detail = json.optString("detail").takeIf { it.isNotBlank() }
        // New verification keys are merged before the status is written, so a proof delivered in
        // the same reply can be checked against them.
        persistVerificationKeys(context, json)

        val editor = prefs(context).edit()
            .putString(KEY_STATUS, status.name)
            .putString(KEY_DETAIL, detail)
        // Zero or missing timestamps are skipped, so values from an earlier reply stay in place.
        if (trialStartedAt > 0) editor.putLong(KEY_TRIAL_STARTED_AT_MS, trialStartedAt)
        if (trialExpiresAt > 0) editor.putLong(KEY_TRIAL_EXPIRES_AT_MS, trialExpiresAt)
        if (purchasedAt > 0) editor.putLong(KEY_PURCHASED_AT_MS, purchasedAt)
        editor.apply()

        // A blank or missing license id keeps the stored one; a non-blank one replaces it.
        json.optString("license_id").takeIf { it.isNotBlank() }?.let {
            secrets(context).putString(SECRET_LICENSE_ID, it)
        }
        // The proof is stored only as a JSON object with non-blank payload, signature and key_id;
        // anything else keeps the proof stored before.
        if (json.has("recovery_proof") && !json.isNull("recovery_proof")) {
            json.optJSONObject("recovery_proof")
                ?.takeIf {
                    it.optString("payload").isNotBlank() &&
                        it.optString("signature").isNotBlank() &&
                        it.optString("key_id").isNotBlank()
                }
                ?.let { secrets(context).putString(SECRET_RECOVERY_PROOF, it.toString()) }
        }
        return true
    }

    /** Frisch gekaufte Lizenzen werden in den ersten sechs Wochen häufiger geprüft. */
    private fun currentCheckIntervalMs(context: Context, nowMs: Long): Long {
        // Examples: no purchase time gives 4 days; a purchase 10 days ago gives 4 days; one 50
        // days ago gives 30 days.
        val purchasedAtMs = prefs(context).getLong(KEY_PURCHASED_AT_MS, 0L)
        if (purchasedAtMs <= 0L) return INITIAL_CHECK_INTERVAL_MS
        // A purchase time in the future gives an age of 0 and so the 4-day interval.
        val age = (nowMs - purchasedAtMs).coerceAtLeast(0L)
        return if (age < FREQUENT_CHECK_WINDOW_MS) INITIAL_CHECK_INTERVAL_MS else MATURE_CHECK_INTERVAL_MS
    }

    private fun persistVerificationKeys(context: Context, json: JSONObject) {
        // A missing or corrupt cache starts as an empty object, so a bad stored value is replaced
        // instead of blocking new keys.
        val cached = runCatching {
            JSONObject(secrets(context).getString(SECRET_VERIFICATION_KEYS) ?: "{}")
        }.getOrDefault(JSONObject())
        // Keys are indexed by key_id, so a key sent again with the same id replaces the cached
        // public key.
        fun addKey(key: JSONObject?) {
            val keyId = key?.optString("key_id")?.trim().orEmpty()
            // A key without an algorithm field is taken as Ed25519; a key naming any other
            // algorithm is skipped.
            val algorithm = key?.optString("algorithm", "Ed25519")?.trim().orEmpty()
            val publicKey = key?.optString("public_key")?.trim().orEmpty()
            if (keyId.isNotBlank() && publicKey.isNotBlank() && algorithm.equals("Ed25519", ignoreCase = true)) {
                cached.put(keyId, publicKey)
            }
        }
        // Reads both the single-key field and the key array from the same reply; either may be
        // missing.
        addKey(json.optJSONObject("verification_key"))
        val keys = json.optJSONArray("verification_keys")
        if (keys != null) {
            for (index in 0 until keys.length()) addKey(keys.optJSONObject(index))
        }
        // An empty result is not written, so a reply without usable keys leaves the stored keys as
        // they were.
        if (cached.length() > 0) {
            secrets(context).putString(SECRET_VERIFICATION_KEYS, cached.toString())
        }
    }

    private fun setFallbackTrial(context: Context) {
        val prefs = prefs(context)
        // Runs only when no status is stored at all, so it never overwrites a status set by the
        // server.
        if (!prefs.getString(KEY_STATUS, null).isNullOrBlank()) return
        prefs.edit()
            .putString(KEY_STATUS, DirectLicenseStatus.TRIAL.name)
            .putString(KEY_DETAIL, "Lokale Testphase; Direct-Lizenzserver noch nicht erreichbar.")
            .apply()
    }

    private fun enqueue(request: Request, onResult: (body: String?, statusCode: Int) -> Unit) {
        // Errors while building the client are treated like network errors: the callback gets a
        // null body and -1 at once, on the calling thread.
        val client = runCatching { MeinTvNetwork.client(10_000) }.getOrNull()
        if (client == null) {
            onResult(null, -1)
            return
        }
        // Results from the network arrive on an OkHttp worker thread; callers must switch threads
        // themselves when they need the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult(null, -1)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the callback returns; the body is read once and a
                // read failure gives null with the real status code.
                response.use {
                    val body = runCatching { it.body?.string() }.getOrNull()
                    onResult(body, it.code)
                }
            }
        })
    }

    /**
     * Called from installationId, snapshot and localTrialStart, so the trial start is fixed by the
     * first read of any of them.
     */
    private fun ensureLocalTrialStarted(context: Context) {
        val prefs = prefs(context)
        // The start time is written only once and kept afterwards, so repeated calls do not move
        // the trial window.
        if (!prefs.contains(KEY_LOCAL_TRIAL_START_MS)) {
            prefs.edit()
                .putLong(KEY_LOCAL_TRIAL_START_MS, System.currentTimeMillis())
                .apply()
        }
        // Only a missing or blank status becomes TRIAL; any stored status, even an expired one, is
        // kept.
        if (prefs.getString(KEY_STATUS, null).isNullOrBlank()) {
            prefs.edit().putString(KEY_STATUS, DirectLicenseStatus.TRIAL.name).apply()
        }
    }

    private fun localTrialStart(context: Context): Long {
        ensureLocalTrialStarted(context)
        // The default is only used if the value just ensured is not yet readable.
        return prefs(context).getLong(KEY_LOCAL_TRIAL_START_MS, System.currentTimeMillis())
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A new store object is created on each call, for the same preferences name.
     */
    private fun secrets(context: Context) =
        SecureStringStore(context.applicationContext, SECRET_PREFS)

    private inline fun onMain(crossinline block: () -> Unit) {
        // On the main thread the block runs at once, so callers must not expect the callback to
        // run only after they return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }
}
