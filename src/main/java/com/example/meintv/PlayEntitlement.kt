/*
 * Exposes license state to the app by forwarding almost every call to DirectLicenseClient, adding
 * only a localized status label and two fixed server addresses. initialize and forceCheck start a
 * refresh in the client and invoke onChanged when the client calls back. isLicensed,
 * trialDaysRemaining and statusLabel read whatever the client currently reports.
 */
package com.example.meintv

import android.content.Context

object PlayEntitlement {
    /**
     * Constant true, so PlayLicenseGate.enforce never returns early on this check.
     */
    val isAvailable: Boolean = true

    fun initialize(context: Context, onChanged: () -> Unit = {}) {
        DirectLicenseClient.sync(context) {
            onChanged()
        }
    }

    fun isLicensed(context: Context): Boolean =
        DirectLicenseClient.isLicensed(context)

    fun trialDaysRemaining(context: Context): Long =
        DirectLicenseClient.trialDaysRemaining(context)

    fun statusLabel(context: Context): String {
        // Permanent offline activation outranks every snapshot status, so it is checked before the
        // status switch.
        if (DirectLicenseClient.isPermanentOffline(context)) {
            return UiText.detail(context, "✓ Aktiviert · Offline", "✓ Activated · Offline")
        }
        return when (DirectLicenseClient.snapshot(context).status) {
            DirectLicenseStatus.LICENSED -> UiText.detail(context, "✓ Aktiviert", "✓ Activated")

            DirectLicenseStatus.EXPIRED -> UiText.detail(context, "Kaufen", "Buy")

            DirectLicenseStatus.TRIAL -> {
                val remaining = trialDaysRemaining(context)
                // The %1 placeholder is filled by plain string replacement; 3 remaining days yield
                // "Trial · 3 d".
                UiText.detail(context, "Test · %1 T", "Trial · %1 d")
                    .replace("%1", remaining.toString())
            }

            DirectLicenseStatus.CHECKING -> UiText.detail(context, "Lizenzprüfung …", "Checking license…")
            DirectLicenseStatus.PENDING -> UiText.detail(context, "Zahlung ausstehend", "Payment pending")
            // A failed or unknown check still shows the trial countdown instead of an error label.
            DirectLicenseStatus.ERROR,
            DirectLicenseStatus.UNKNOWN -> {
                val remaining = trialDaysRemaining(context)
                UiText.detail(context, "Test · %1 T", "Trial · %1 d")
                    .replace("%1", remaining.toString())
            }
        }
    }

    fun forceCheck(context: Context, onChanged: () -> Unit = {}) {
        DirectLicenseClient.forceCheck(context) {
            onChanged()
        }
    }

    fun diagnostics(context: Context): PlayLicenseDiagnostics =
        DirectLicenseClient.diagnostics(context)

    fun clearCachedStatusForRecoveryTest(context: Context): Boolean {
        return DirectLicenseClient.clearCachedStatusForRecoveryTest(context)
    }

    fun licenseServerOverrideAvailable(): Boolean = DirectLicenseClient.licenseServerOverrideAvailable()

    fun licenseServerBaseUrl(context: Context): String {
        return DirectLicenseClient.licenseServerBaseUrl(context)
    }

    /**
     * Returned as a constant and unaffected by any override stored through
     * setLicenseServerBaseUrl.
     */
    fun productionLicenseServerUrl(): String = "https://license.vendor.example"

    fun testLicenseServerUrl(): String = "https://license-test.vendor.example"

    /**
     * The Result comes from the client as is; no validation happens here.
     */
    fun setLicenseServerBaseUrl(context: Context, rawUrl: String): Result<String> {
        return DirectLicenseClient.setLicenseServerBaseUrl(context, rawUrl)
    }

    fun resetLicenseServerBaseUrl(context: Context): String {
        return DirectLicenseClient.resetLicenseServerBaseUrl(context)
    }
}
