package com.pelberio.mika.core.adb

import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** The adb private key kept in [file], AES-GCM-wrapped with the key [keyProvider] gives (IV, then ciphertext). */
class WrappedKeyFile(private val file: File, private val keyProvider: () -> SecretKey) : AdbKeyStore {
    override fun read(): ByteArray? {
        if (!file.exists()) return null
        val bytes = file.readBytes()
        return try {
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(Cipher.DECRYPT_MODE, keyProvider(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
            cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE)
        } catch (e: Exception) {
            throw AdbKeyUnreadableException("stored key cannot be unwrapped", e)
        }
    }

    override fun write(pkcs8: ByteArray) {
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, keyProvider())
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeBytes(cipher.iv + cipher.doFinal(pkcs8))
        if (!temp.renameTo(file)) throw java.io.IOException("cannot write ${file.name}")
    }

    override fun clear() {
        file.delete()
    }

    private companion object {
        const val TRANSFORM = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
