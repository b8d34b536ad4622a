/*
 * Encrypts and decrypts byte arrays with AES-GCM using a key fetched from the supplied function on
 * every call. Encryption output is the 12-byte IV followed by the ciphertext and 128-bit tag, and
 * decryption expects that same layout.
 */
package com.pelberio.mika.settings

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** [KeyCipher] 的 AES-GCM 實作,密鑰由呼叫端提供。 */
class AesGcmKeyCipher(private val key: () -> SecretKey) : KeyCipher {

    override fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, key())
        }
        // No IV is passed to init, so the provider generates one. The check makes sure it has
        // exactly the 12 bytes that decrypt will slice off.
        check(cipher.iv.size == IV_BYTES) { "unexpected IV length ${cipher.iv.size}" }
        return cipher.iv + cipher.doFinal(plain)   // IV || ciphertext(含 GCM tag)
    }

    override fun decrypt(data: ByteArray): ByteArray {
        // The input must hold the 12-byte IV plus at least one byte. A wrong key or altered bytes
        // make doFinal throw during tag verification.
        require(data.size > IV_BYTES) { "ciphertext too short" }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES),
            )
        }
        return cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
