/*
 * Holds the app's current direct-license state, with optional trial window times and detail text.
 */
package com.example.meintv

data class DirectLicenseSnapshot(
  val status: DirectLicenseStatus = DirectLicenseStatus.UNKNOWN,
  val trialStartedAtMs: Long? = null,
  val trialExpiresAtMs: Long? = null,
  val detail: String? = null,
)
