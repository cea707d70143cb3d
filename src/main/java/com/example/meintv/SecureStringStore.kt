/*
 * Stores string values in a private preferences file as AES-GCM ciphertext made with a key held in
 * the Android keystore. putString encrypts and commits synchronously, getString reads and
 * decrypts, and both obtain the key through getOrCreateKey, which creates it on first use under a
 * fixed alias. Failures are swallowed: a value that cannot be decrypted reads as null and a failed
 * write returns false.
 */
package com.example.meintv

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Encrypts secrets with an AndroidKeyStore key before writing prefs. */
class SecureStringStore(context: Context, prefsName: String) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun getString(key: String): String? {
        val stored = prefs.getString(key, null) ?: return null
        // An unknown format, corrupt Base64, a different key or a failed GCM tag check all end as
        // null, just like a missing entry.
        return runCatching { decrypt(stored) }.getOrNull()
    }

    fun putString(key: String, value: String): Boolean {
        // commit reports whether the write reached storage; exceptions from encryption also
        // produce false.
        return runCatching { prefs.edit().putString(key, encrypt(value)).commit() }.getOrDefault(false)
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    // Payload format: "v1:<base64 iv>:<base64 ciphertext>"
    private fun encrypt(value: String): String {
        // The key demands randomized encryption, so the cipher picks a fresh IV on init; it is
        // read back from cipher.iv and stored beside the ciphertext.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return listOf(
            VERSION,
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
        ).joinToString(":")
    }

    private fun decrypt(payload: String): String {
        // Splits into at most three parts and rejects any payload not tagged with VERSION before
        // decoding.
        val parts = payload.split(":", limit = 3)
        require(parts.size == 3 && parts[0] == VERSION) { "Unbekanntes Format fuer geschuetzte Daten." }
        val iv = Base64.decode(parts[1], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[2], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // GCM decryption needs the stored IV and a 128-bit tag length to verify the tag before
        // returning plaintext.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        // load(null) initialises the keystore; reusing an existing key under the alias keeps
        // earlier values decryptable, and a new key is generated only when none exists.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "tivexa_secure_values_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
        private const val VERSION = "v1"
    }
}
