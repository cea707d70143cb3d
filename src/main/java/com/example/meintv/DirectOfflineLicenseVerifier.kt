/*
 * Checks an Ed25519-signed offline license proof against a JSON object mapping key ids to public
 * keys, then matches the signed payload's fields against this installation. Any failure inside
 * runCatching becomes null: malformed JSON, bad Base64, wrong key or signature length, a failed
 * signature check or a mismatched field. Only a proof that passes every check yields a
 * VerifiedOfflineLicense.
 */
package com.example.meintv

import android.util.Base64
import com.google.crypto.tink.subtle.Ed25519Verify
import org.json.JSONObject

object DirectOfflineLicenseVerifier {
  private const val EXPECTED_TYPE = "tivexa_direct_license"
  private const val EXPECTED_PRODUCT = "tivexa_lifetime"
  private const val EXPECTED_DISTRIBUTION = "direct"
  /**
   * Allows one day, 86,400,000 ms, of device clock drift when compared with offline_from_ms.
   */
  private const val CLOCK_SKEW_MS = 24L * 60L * 60L * 1000L

  fun verifyPermanent(
    proofJsonRaw: String?,
    verificationKeysRaw: String?,
    expectedInstallationId: String,
    expectedLicenseId: String?,
    nowMs: Long = System.currentTimeMillis(),
  ): VerifiedOfflineLicense? {
    // Null or blank inputs return null before any parsing.
    val proofJson = proofJsonRaw?.takeIf { it.isNotBlank() } ?: return null
    val keysJson = verificationKeysRaw?.takeIf { it.isNotBlank() } ?: return null
    return runCatching {
      val proof = JSONObject(proofJson)
      val payloadB64 = proof.optString("payload").trim()
      val signatureB64 = proof.optString("signature").trim()
      val keyId = proof.optString("key_id").trim()
      require(payloadB64.isNotBlank() && signatureB64.isNotBlank() && keyId.isNotBlank())
      val keys = JSONObject(keysJson)
      // The proof's key_id selects the public key; an id missing from the map reads as blank and
      // fails the next require.
      val publicKeyB64 = keys.optString(keyId).trim()
      require(publicKeyB64.isNotBlank())
      val publicKey = decodeBase64Url(publicKeyB64)
      val signature = decodeBase64Url(signatureB64)
      val payloadBytes = decodeBase64Url(payloadB64)
      require(publicKey.size == 32) { "Ed25519 public key must be 32 bytes" }
      require(signature.size == 64) { "Ed25519 signature must be 64 bytes" }
      // The signature is checked over the raw payload bytes before they are parsed, so fields are
      // read only from bytes that passed verification; a mismatch throws and ends in null.
      Ed25519Verify(publicKey).verify(signature, payloadBytes)
      val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
      val schemaVersion = payload.optInt("schema_version", 0)
      val type = payload.optString("type").trim()
      val productId = payload.optString("product_id").trim()
      val distribution = payload.optString("distribution").trim()
      val installationId = payload.optString("installation_id").trim()
      val licenseId = payload.optString("license_id").trim()
      val purchasedAtMs = payload.optLong("purchased_at_ms", 0L)
      val issuedAtMs = payload.optLong("issued_at_ms", 0L)
      val offlineFromMs = payload.optLong("offline_from_ms", 0L)
      val offlinePermanent = payload.optBoolean("offline_permanent", false)
      require(schemaVersion == 1)
      require(type == EXPECTED_TYPE)
      require(productId == EXPECTED_PRODUCT)
      require(distribution == EXPECTED_DISTRIBUTION)
      require(installationId == expectedInstallationId)
      require(licenseId.isNotBlank())
      // Without an expected license id, any non-blank id is accepted.
      if (!expectedLicenseId.isNullOrBlank()) {
        require(licenseId == expectedLicenseId)
      }
      require(purchasedAtMs > 0L)
      require(issuedAtMs >= purchasedAtMs)
      require(offlineFromMs >= purchasedAtMs)
      require(offlinePermanent)
      // Example: offline_from_ms 1,000,000,000 and nowMs 950,000,000 gives 1,036,400,000, which
      // passes the check.
      require(nowMs + CLOCK_SKEW_MS >= offlineFromMs)
      VerifiedOfflineLicense(
        licenseId,
        purchasedAtMs,
        issuedAtMs,
        offlineFromMs,
      )
    }.getOrNull()
  }

  /**
   * Uses the URL-safe alphabet with no padding or line wrapping; malformed input throws and is
   * caught by runCatching.
   */
  private fun decodeBase64Url(value: String): ByteArray =
    Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
