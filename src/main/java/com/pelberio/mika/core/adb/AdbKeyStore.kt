package com.pelberio.mika.core.adb

/**
 * Where the host's ADB private key lives.
 */
interface AdbKeyStore {
    /** The PKCS#8-encoded private key, or null if none has been generated yet. */
    @Throws(AdbKeyUnreadableException::class)
    fun read(): ByteArray?
    fun write(pkcs8: ByteArray)

    /** Discard the key. */
    fun clear()
}
