/*
 * Read-only snapshot of stored license state that PlayEntitlement.diagnostics returns from
 * DirectLicenseClient.
 */
package com.example.meintv

data class PlayLicenseDiagnostics(
    val storedStatus: String,
    val recoveryProofPresent: Boolean,
    val recoveryProofValid: Boolean,
    val recoveryKeyId: String?,
    val purchaseTokenPresent: Boolean,
    val accountAccessPresent: Boolean,
    val lastSuccessfulServerCheckMs: Long
)
