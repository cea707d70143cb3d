/*
 * Checks a public release list for a newer build, downloads its APK into the cache, verifies it
 * and hands it to the Android package installer. checkForUpdates is the entry point: it first
 * resumes or clears a pending install recorded in shared preferences, then limits network checks
 * to once a day unless forced. downloadAndInstall checks package name, a strictly higher version
 * code and signer digests off the main thread. It then records the APK as pending before opening
 * the installer or the unknown-sources setting. Those pending keys and the installer-started flag
 * are the shared state that later calls to checkForUpdates and resumePendingInstall read.
 */
package com.example.meintv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import java.io.File
import java.security.MessageDigest

/**
 * In-app updates via GitHub Releases.
 *
 * Android still shows the normal installation confirmation after the
 * downloaded APK has been checked locally.
 */
object UpdateManager {

    /**
     * Requests one page of up to 30 releases; fetchLatestRelease chooses only among the releases
     * in that page.
     */
    private const val RELEASES_API =
        "https://api.github.com/repos/example-owner/example-updates/releases?per_page=30"
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private const val CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L
    private const val PREFS = "meintv_updates"
    private const val KEY_LAST_CHECK = "last_check"
    /**
     * The pending keys hold the verified APK path, its version name and its version code, and
     * KEY_INSTALLER_STARTED records whether the installer was opened for it. savePendingInstall
     * writes all four and clearPendingInstall removes all four together.
     */
    private const val KEY_PENDING_APK = "pending_apk"
    private const val KEY_PENDING_VERSION_NAME = "pending_version_name"
    private const val KEY_PENDING_VERSION_CODE = "pending_version_code"
    private const val KEY_INSTALLER_STARTED = "installer_started"

    /**
     * tag is the raw tag name and is used in the cached file name; versionName is the tag without
     * a leading v or V and is what isNewer compares.
     */
    data class ReleaseInfo(
        val tag: String,
        val versionName: String,
        val apkUrl: String,
        val notes: String
    )

    /**
     * force bypasses the daily limit and also reports the up-to-date and failure outcomes as
     * toasts; without it those outcomes stay silent.
     */
    fun checkForUpdates(activity: Activity, force: Boolean = false) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * A saved pending APK takes precedence, so no network check happens until that install is
         * finished or cleared. Once the installer has been opened for it (and the update installed
         * or cancelled there), or the installed version code has reached it, it is cleared here.
         */
        if (prefs.getString(KEY_PENDING_APK, null) != null) {
            // A missing stored version code defaults to Long.MAX_VALUE, so in that case the
            // installed version can never clear the entry on its own.
            if (prefs.getBoolean(KEY_INSTALLER_STARTED, false) ||
                inspectInstalledApp(activity).versionCode >= prefs.getLong(KEY_PENDING_VERSION_CODE, Long.MAX_VALUE)
            ) {
                // After clearing, execution falls through to the normal time-limited check, so a
                // newer release can still be offered in the same call.
                clearPendingInstall(activity)
            } else {
                resumePendingInstall(activity)
                return
            }
        }
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_CHECK, 0L)
        /**
         * On first run last is 0, so the check always proceeds; a check 10 hours after the last
         * one (36,000,000 ms < 86,400,000 ms) is skipped unless forced.
         */
        if (!force && now - last < CHECK_INTERVAL_MS) return

        /**
         * The network work runs on the IO dispatcher and the result is handled back on the main
         * thread, where dialogs and toasts are shown. runCatching turns any thrown error into a
         * failed Result.
         */
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { fetchLatestRelease() }
            }

            // The timestamp is stored only on success, so a failed fetch is retried on the next
            // call rather than a day later.
            result.onSuccess { release ->
                prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
                // Compared against the fixed installed version string: for example, 3.0.50 is
                // newer than 3.0.49-staging because that last part parses to 49.
                if (isNewer(release.versionName, "3.0.49-staging")) {
                    showUpdateDialog(activity, release)
                } else if (force) {
                    Toast.makeText(
                        activity,
                        "Tivexa 3.0.49-staging (Code 300049) ist aktuell.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }.onFailure {
                if (force) {
                    Toast.makeText(
                        activity,
                        "Update-Prüfung fehlgeschlagen: ${it.message ?: "unbekannt"}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Continues a downloaded update whose installation is still pending.
     */
    fun resumePendingInstall(activity: Activity) {
        // If the stored APK file no longer exists, the stale entry is cleared and nothing is
        // shown.
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val path = prefs.getString(KEY_PENDING_APK, null) ?: return
        val startedBefore = prefs.getBoolean(KEY_INSTALLER_STARTED, false)
        val apk = File(path)
        if (!apk.exists()) {
            clearPendingInstall(activity)
            return
        }
        // On Android 8 and later the user must allow this app to install unknown apps; without
        // that permission, the settings dialog is offered only if the installer has not been
        // opened yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            if (!startedBefore) showUnknownSourcesDialog(activity)
            return
        }

        // Once the installer has been opened it is not reopened automatically, and checkForUpdates
        // clears the entry on its next call.
        if (startedBefore) return
        // The 500 ms delay and the finishing or destroyed check keep the dialog off a dead
        // activity; choosing cancel removes the pending entry.
        activity.window?.decorView?.postDelayed({
            if (!activity.isFinishing && !activity.isDestroyed) {
                AlertDialog.Builder(activity)
                    .setTitle("Installation fortsetzen")
                    .setMessage("Der Android-Installer muss noch einmal ausdrücklich geöffnet werden.")
                    .setPositiveButton("Installer öffnen") { _, _ -> installApk(activity, apk) }
                    .setNegativeButton("Abbrechen") { _, _ -> clearPendingInstall(activity) }
                    .show()
            }
        }, 500L)
    }

    private fun showUpdateDialog(activity: Activity, release: ReleaseInfo) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Notes longer than 700 characters are cut to 700 and end with an ellipsis; blank notes
        // add nothing after the two version lines.
        val notes = buildString {
            append("Installiert: 3.0.49-staging (Code 300049)")
            append("\nNeu: ${release.versionName}")
            if (release.notes.isNotBlank()) {
                append("\n\n")
                append(release.notes.take(700))
                if (release.notes.length > 700) append("…")
            }
        }
        AlertDialog.Builder(activity)
            .setTitle("Tivexa-Update verfügbar")
            .setMessage(notes)
            .setPositiveButton("Herunterladen") { _, _ ->
                downloadAndInstall(activity, release)
            }
            .setNegativeButton("Später", null)
            .show()
    }

    /**
     * Each check below throws on failure, so a single failure branch reports download errors,
     * unreadable archives and every rejected APK.
     */
    private fun downloadAndInstall(activity: Activity, release: ReleaseInfo) {
        Toast.makeText(activity, "Tivexa ${release.versionName} wird heruntergeladen…", Toast.LENGTH_LONG).show()
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                    // The tag is part of the file name, so each release gets its own file in the
                    // cache's updates directory; downloadFile overwrites a file already there.
                    val apk = File(dir, "Tivexa-${release.tag}.apk")
                    downloadFile(release.apkUrl, apk)

                    val remote = inspectArchive(activity, apk)
                    val current = inspectInstalledApp(activity)

                    if (remote.packageName != activity.packageName) {
                        throw IllegalArgumentException(
                            "Die APK gehört zu ${remote.packageName} und nicht zu ${activity.packageName}."
                        )
                    }
                    // Requires a strictly higher version code, so an APK with an equal code is
                    // rejected even when its version name differs.
                    if (remote.versionCode <= current.versionCode) {
                        throw IllegalArgumentException(
                            "APK ist nicht neuer. Installiert: ${current.versionName} " +
                                "(Code ${current.versionCode}), APK: ${remote.versionName} " +
                                "(Code ${remote.versionCode})."
                        )
                    }
                    // The signatures pass if either side yields no digests, or if both sets share
                    // at least one SHA-256 digest; only two non-empty sets with nothing in common
                    // count as a mismatch.
                    if (current.signerDigests.isNotEmpty() && remote.signerDigests.isNotEmpty() &&
                        current.signerDigests.intersect(remote.signerDigests).isEmpty()
                    ) {
                        throw SignatureMismatchException(
                            "Installierte App und neue APK haben unterschiedliche Signaturen."
                        )
                    }
                    apk to remote
                }
            }

            // The pending entry is saved before any dialog, so if the user goes to the settings
            // screen, the next checkForUpdates call finds it and resumePendingInstall continues.
            result.onSuccess { (apk, info) ->
                savePendingInstall(activity, apk, info.versionName, info.versionCode)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !activity.packageManager.canRequestPackageInstalls()
                ) {
                    showUnknownSourcesDialog(activity)
                } else {
                    installApk(activity, apk)
                }
            }.onFailure { error ->
                if (error is SignatureMismatchException) {
                    showSignatureMismatchDialog(activity, error.message ?: "Signaturfehler")
                } else {
                    Toast.makeText(
                        activity,
                        "Update konnte nicht vorbereitet werden: ${error.message ?: "unbekannt"}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Only opens the per-app unknown-sources settings screen; the installation continues when a
     * later checkForUpdates call resumes the pending entry.
     */
    private fun showUnknownSourcesDialog(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle("Installation erlauben")
            .setMessage(
                "Android muss Tivexa einmal die Installation unbekannter Apps erlauben. " +
                    "Danach kehrst du zu Tivexa zurück; die Installation wird fortgesetzt."
            )
            .setPositiveButton("Einstellungen öffnen") { _, _ ->
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun showSignatureMismatchDialog(activity: Activity, reason: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle("Update kann nicht installiert werden")
            .setMessage(
                "$reason\n\n" +
                    "Android erlaubt ein Update nur mit demselben Signaturschlüssel. " +
                    "Dann müssen wir entweder den ursprünglichen Schlüssel verwenden " +
                    "oder einmalig eine sauber signierte Version neu installieren."
            )
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Resets the installer-started flag to false, so a freshly downloaded APK is always offered
     * again.
     */
    private fun savePendingInstall(activity: Activity, apk: File, versionName: String, versionCode: Long) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_APK, apk.absolutePath)
            .putString(KEY_PENDING_VERSION_NAME, versionName)
            .putLong(KEY_PENDING_VERSION_CODE, versionCode)
            .putBoolean(KEY_INSTALLER_STARTED, false)
            .apply()
    }

    private fun clearPendingInstall(activity: Activity) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_APK)
            .remove(KEY_PENDING_VERSION_NAME)
            .remove(KEY_PENDING_VERSION_CODE)
            .remove(KEY_INSTALLER_STARTED)
            .apply()
    }

    /**
     * The authority must match a FileProvider declared for the app, or getUriForFile throws; the
     * content URI plus the read grant let the installer open the cached file.
     */
    private fun installApk(activity: Activity, apk: File) {
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apk
        )
        val primary = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val fallback = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // ACTION_INSTALL_PACKAGE is used when some activity resolves it; otherwise ACTION_VIEW
        // with the APK MIME type is tried.
        val intent = if (primary.resolveActivity(activity.packageManager) != null) primary else fallback
        // The flag is set before starting the installer because this activity may be paused right
        // away; if startActivity throws, the flag is reset so the install can be offered again.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_INSTALLER_STARTED, true)
            .apply()
        runCatching {
            activity.startActivity(intent)
        }.onFailure {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_INSTALLER_STARTED, false)
                .apply()
            Toast.makeText(
                activity,
                "Android-Installer konnte nicht geöffnet werden: ${it.message ?: "unbekannt"}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * A distinct type lets the failure branch in downloadAndInstall show the signature dialog
     * instead of the generic toast.
     */
    private class SignatureMismatchException(message: String) : IllegalStateException(message)

    private data class ApkInfo(
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
        val signerDigests: Set<String>
    )

    private fun inspectInstalledApp(activity: Activity): ApkInfo {
        val info = getInstalledPackageInfo(activity.packageManager, activity.packageName)
        return info.toApkInfo()
    }

    /**
     * getPackageArchiveInfo yields null for a file it cannot parse, and that null becomes a
     * failure here.
     */
    private fun inspectArchive(activity: Activity, apk: File): ApkInfo {
        val info = getArchivePackageInfo(activity.packageManager, apk)
            ?: throw IllegalStateException("Die heruntergeladene APK konnte nicht gelesen werden.")
        return info.toApkInfo()
    }

    @Suppress("DEPRECATION")
    private fun getInstalledPackageInfo(pm: PackageManager, packageName: String): PackageInfo {
        // From Android 9 on, signing certificates are requested, which include the key rotation
        // history; older versions fall back to the deprecated signatures flag.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        return pm.getPackageInfo(packageName, flags)
    }

    @Suppress("DEPRECATION")
    private fun getArchivePackageInfo(pm: PackageManager, apk: File): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        return pm.getPackageArchiveInfo(apk.absolutePath, flags)
    }

    @Suppress("DEPRECATION")
    private fun PackageInfo.toApkInfo(): ApkInfo {
        // From Android 9 on, longVersionCode combines the major and minor version codes; older
        // versions only have the Int code, widened to Long.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            versionCode.toLong()
        }
        return ApkInfo(
            packageName = packageName,
            versionName = versionName ?: "unbekannt",
            versionCode = code,
            signerDigests = signerDigests()
        )
    }

    @Suppress("DEPRECATION")
    private fun PackageInfo.signerDigests(): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info: SigningInfo = signingInfo ?: return emptySet()
            if (info.hasMultipleSigners()) {
                info.apkContentsSigners
            } else {
                info.signingCertificateHistory
            }
        } else {
            signatures ?: return emptySet()
        }
        return signers.map { it.sha256() }.toSet()
    }

    /**
     * Hashes the certificate bytes and writes each byte as two lowercase hex digits, giving a
     * 64-character string.
     */
    private fun Signature.sha256(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }

    /**
     * Walks the returned releases, skipping drafts, prereleases, blank tags and releases without
     * an .apk asset, and keeps the release isNewer ranks highest. When two versions are equal, the
     * one earlier in the list stays.
     */
    private fun fetchLatestRelease(): ReleaseInfo {
        val body = getText(RELEASES_API)
        val releases = JSONArray(body)
        var best: ReleaseInfo? = null

        for (i in 0 until releases.length()) {
            val item = releases.optJSONObject(i) ?: continue
            if (item.optBoolean("draft") || item.optBoolean("prerelease")) continue
            val tag = item.optString("tag_name").trim()
            if (tag.isBlank()) continue
            val version = tag.removePrefix("v").removePrefix("V")
            val assets = item.optJSONArray("assets")
            // Uses the first asset whose name ends in .apk (in any case) and has a non-blank
            // download URL; if no asset qualifies, the release is skipped.
            val apkUrl = assets?.let { list ->
                (0 until list.length()).firstNotNullOfOrNull { index ->
                    val asset = list.optJSONObject(index) ?: return@firstNotNullOfOrNull null
                    if (asset.optString("name").endsWith(".apk", ignoreCase = true)) {
                        asset.optString("browser_download_url").takeIf { it.isNotBlank() }
                    } else {
                        null
                    }
                }
            } ?: continue
            val candidate = ReleaseInfo(
                tag = tag,
                versionName = version,
                apkUrl = apkUrl,
                notes = item.optString("body").trim()
            )
            if (best == null || isNewer(candidate.versionName, best!!.versionName)) {
                best = candidate
            }
        }

        // Thrown when no release qualified; checkForUpdates reports it as a failure.
        return best ?: throw IllegalArgumentException("Kein gültiger Tivexa-Release mit APK gefunden.")
    }

    /**
     * Streams the response body straight into the target file, then rejects a result of 100,000
     * bytes or fewer, leaving that file in place.
     */
    private fun downloadFile(url: String, target: File) {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", "Tivexa/3.0.49-staging")
            .header("Accept", "application/octet-stream")
            .build()
        MeinTvNetwork.client(60_000).newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-2xx status throws before anything is written to the target.
                throw IllegalArgumentException("Server antwortet mit HTTP ${response.code}")
            }
            val source = response.body?.byteStream()
                ?: throw IllegalStateException("Update-Server hat eine leere Antwort geliefert.")
            source.use { input -> target.outputStream().use { output -> input.copyTo(output) } }
        }
        if (target.length() <= 100_000L) {
            throw IllegalArgumentException("Die heruntergeladene Datei ist zu klein.")
        }
    }

    private fun getText(url: String): String {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", "Tivexa/3.0.49-staging")
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .build()
        // Returns the whole body as text; a non-2xx status or a missing body throws, and use
        // closes the response in every case.
        return MeinTvNetwork.client(20_000).newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalArgumentException("GitHub antwortet mit HTTP ${response.code}")
            }
            response.body?.string()
                ?: throw IllegalStateException("GitHub hat eine leere Antwort geliefert.")
        }
    }

    /**
     * Compares numeric parts from left to right and pads the shorter list with zeros, so 3.1
     * against 3.1.0 is false and 3.0.50 against 3.0.49 is true at the third part.
     */
    internal fun isNewer(remote: String, local: String): Boolean {
        val remoteParts = parseVersion(remote)
        val localParts = parseVersion(local)
        val count = maxOf(remoteParts.size, localParts.size)
        for (i in 0 until count) {
            val r = remoteParts.getOrElse(i) { 0 }
            val l = localParts.getOrElse(i) { 0 }
            if (r != l) return r > l
        }
        return false
    }

    /**
     * Each dot-separated part keeps only its leading digits, so 49-staging gives 49, while a part
     * with no leading digits, or one too large for Int, gives 0.
     */
    private fun parseVersion(value: String): List<Int> =
        value.trim()
            .removePrefix("v").removePrefix("V")
            .split('.')
            .map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
}
