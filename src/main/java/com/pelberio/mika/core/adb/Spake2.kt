package com.pelberio.mika.core.adb

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * SPAKE2 over edwards25519 as BoringSSL's spake25519 does it, which is what adbd speaks when pairing:
 * 32-byte bare point messages, M and N taken straight from SHA-256 of their seeds, scalars used whole
 * (never reduced, the points carry a cofactor), SHA-512 transcript of 64 bytes.
 */
class Spake2(private val alice: Boolean, private val myName: ByteArray, private val theirName: ByteArray) {
    private lateinit var privateKey: BigInteger
    private lateinit var passwordScalar: BigInteger
    private lateinit var passwordHash: ByteArray
    private lateinit var myMsg: ByteArray

    fun generateMessage(password: ByteArray, random: SecureRandom = SecureRandom()): ByteArray {
        // A random scalar mod l, times the cofactor so the peer's point is cleared of it later.
        privateKey = le(ByteArray(64).also(random::nextBytes)).mod(Ed25519.L).shiftLeft(3)
        passwordHash = MessageDigest.getInstance("SHA-512").digest(password)
        // BoringSSL makes the reduced hash a multiple of 8 by adding l, 2l and 4l as its low bits ask.
        var w = le(passwordHash).mod(Ed25519.L)
        for (bit in 0..2) if (w.testBit(bit)) w += Ed25519.L.shiftLeft(bit)
        passwordScalar = w
        val mask = Ed25519.mul(if (alice) M else N, w)
        myMsg = Ed25519.encode(Ed25519.add(Ed25519.mul(Ed25519.BASE, privateKey), mask))
        return myMsg
    }

    /** The 64-byte shared key; throws IllegalArgumentException when [theirMsg] is not a point. */
    fun processMessage(theirMsg: ByteArray): ByteArray {
        require(theirMsg.size == 32) { "SPAKE2 message must be 32 bytes" }
        val qStar = Ed25519.decode(theirMsg) ?: throw IllegalArgumentException("SPAKE2 message is not a curve point")
        val peersMask = Ed25519.mul(if (alice) N else M, passwordScalar)
        val dh = Ed25519.encode(Ed25519.mul(Ed25519.add(qStar, Ed25519.negate(peersMask)), privateKey))
        val sha = MessageDigest.getInstance("SHA-512")
        fun put(b: ByteArray) {
            var len = b.size.toLong()
            repeat(8) { sha.update((len and 0xff).toByte()); len = len ushr 8 }
            sha.update(b)
        }
        if (alice) { put(myName); put(theirName); put(myMsg); put(theirMsg) }
        else { put(theirName); put(myName); put(theirMsg); put(myMsg) }
        put(dh)
        put(passwordHash)
        return sha.digest()
    }

    companion object {
        private fun seed(label: String) =
            Ed25519.decode(MessageDigest.getInstance("SHA-256").digest("edwards25519 point generation seed ($label)".toByteArray()))!!

        internal val M = seed("M")
        internal val N = seed("N")

        internal fun le(bytes: ByteArray) = BigInteger(1, bytes.reversedArray())
    }
}

/** edwards25519 points in extended coordinates (X:Y:Z:T), with x = X/Z, y = Y/Z, xy = T/Z. */
internal object Ed25519 {
    val P: BigInteger = BigInteger.TWO.pow(255) - BigInteger.valueOf(19)
    val L: BigInteger = BigInteger.TWO.pow(252) + BigInteger("27742317777372353535851937790883648493")
    private val D = (BigInteger.valueOf(-121665) * BigInteger.valueOf(121666).modInverse(P)).mod(P)
    private val SQRT_M1 = BigInteger.TWO.modPow((P - BigInteger.ONE).shiftRight(2), P)

    class Point(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    private fun affine(x: BigInteger, y: BigInteger) = Point(x, y, BigInteger.ONE, (x * y).mod(P))

    val IDENTITY = affine(BigInteger.ZERO, BigInteger.ONE)
    /** The base point: y = 4/5, encoded as 0x58 then 31 bytes of 0x66. */
    val BASE = decode(ByteArray(32) { if (it == 0) 0x58 else 0x66 })!!

    fun add(a: Point, b: Point): Point {
        val aa = ((a.y - a.x) * (b.y - b.x)).mod(P)
        val bb = ((a.y + a.x) * (b.y + b.x)).mod(P)
        val c = (a.t * BigInteger.TWO * D * b.t).mod(P)
        val d = (a.z * BigInteger.TWO * b.z).mod(P)
        val e = bb - aa
        val f = d - c
        val g = d + c
        val h = bb + aa
        return Point((e * f).mod(P), (g * h).mod(P), (f * g).mod(P), (e * h).mod(P))
    }

    fun negate(a: Point) = Point((P - a.x).mod(P), a.y, a.z, (P - a.t).mod(P))

    fun mul(point: Point, scalar: BigInteger): Point {
        var result = IDENTITY
        for (i in scalar.bitLength() - 1 downTo 0) {
            result = add(result, result)
            if (scalar.testBit(i)) result = add(result, point)
        }
        return result
    }

    fun encode(point: Point): ByteArray {
        val zi = point.z.modInverse(P)
        val x = (point.x * zi).mod(P)
        val y = (point.y * zi).mod(P)
        val out = y.toByteArray().reversedArray().copyOf(32)
        if (x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
        return out
    }

    /** The point [bytes] encode, or null when they are not one. */
    fun decode(bytes: ByteArray): Point? {
        if (bytes.size != 32) return null
        val sign = bytes[31].toInt() and 0x80 != 0
        val y = Spake2.le(bytes.copyOf().also { it[31] = (it[31].toInt() and 0x7f).toByte() })
        if (y >= P) return null
        val yy = y * y
        val u = (yy - BigInteger.ONE).mod(P)
        val v = (D * yy + BigInteger.ONE).mod(P)
        // x = sqrt(u/v), the p = 5 (mod 8) way.
        var x = (u * v.modInverse(P)).modPow((P + BigInteger.valueOf(3)).shiftRight(3), P)
        val check = (v * x * x).mod(P)
        if (check != u) {
            if (check != (P - u).mod(P)) return null
            x = (x * SQRT_M1).mod(P)
        }
        if (x.signum() == 0 && sign) return null
        if (x.testBit(0) != sign) x = P - x
        return affine(x, y)
    }
}
