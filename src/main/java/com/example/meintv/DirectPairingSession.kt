/*
 * Holds one pairing attempt's device code, verification links, expiry and poll interval.
 */
package com.example.meintv

data class DirectPairingSession(
  val pairingId: String,
  val deviceCode: String,
  val verificationUri: String,
  val verificationUriComplete: String,
  val expiresAtMs: Long,
  val pollIntervalMs: Long,
)
