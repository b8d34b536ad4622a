package com.pelberio.mika.core.vision

/** A vision-capable model that answers questions about images for a run whose model cannot see. */
interface VisionService {
    /** The answer to [question] about [images], under the system prompt [role]; null when none came. */
    suspend fun ask(role: String, question: String, images: List<ByteArray>): String?

    /** Image operations that need the platform's image decoding. */
    val ops: ImageOps
}

interface ImageOps {
    /** The average hash of the image [png]: 64 bits, one per cell of an 8x8 grey thumbnail, set where brighter than the mean. */
    fun aHash(png: ByteArray): Long
}

/** How many bits two hashes differ in. */
fun hamming(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)
