/*
 * Immutable record of a license id with purchase, issue and offline-start times in milliseconds.
 */
package com.example.meintv

data class VerifiedOfflineLicense(
    val licenseId: String,
    val purchasedAtMs: Long,
    val issuedAtMs: Long,
    val offlineFromMs: Long
)
