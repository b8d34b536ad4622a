package com.pelberio.mika.settings

/** Encrypts secrets before they are stored; [decrypt] throws when the data can't be read back. */
interface KeyCipher {
    fun encrypt(plain: ByteArray): ByteArray
    fun decrypt(data: ByteArray): ByteArray
}
