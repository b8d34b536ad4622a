package com.pelberio.mika.core.adb

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.interfaces.RSAPublicKey

/** Android's RSA public key layout (as in adb_keys): word count, n0inv, modulus, R² mod n, exponent. */
object AdbPublicKey {
    private const val WORDS = 2048 / 32

    fun encode(key: RSAPublicKey): ByteArray {
        val n = key.modulus
        val r32 = BigInteger.ONE.shiftLeft(32)
        val n0inv = n.mod(r32).modInverse(r32).negate().mod(r32)
        val rr = BigInteger.ONE.shiftLeft(WORDS * 32 * 2).mod(n)
        return ByteBuffer.allocate(4 + 4 + WORDS * 4 * 2 + 4).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(WORDS)
            putInt(n0inv.toInt())
            put(littleEndian(n))
            put(littleEndian(rr))
            putInt(key.publicExponent.toInt())
        }.array()
    }

    private fun littleEndian(v: BigInteger): ByteArray = v.toByteArray().reversedArray().copyOf(WORDS * 4)
}
