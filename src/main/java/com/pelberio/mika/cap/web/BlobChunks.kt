package com.pelberio.mika.cap.web

import java.util.Base64

/**
 * Reassembles a blob published in string chunks and decodes it once complete.
 *
 * The declared length is checked up front and every part is checked as it arrives, so a
 * blob that cannot fit within [maxBytes] is refused while it is still Base64.
 */
internal class BlobChunks(
    private val declared: Int,
    private val maxBytes: Long,
    private val chunk: Int = CHUNK,
) {
    sealed interface Outcome {
        class Ok(val bytes: ByteArray) : Outcome
        class Failed(val error: String) : Outcome
    }

    private val sb = StringBuilder()

    val received: Int get() = sb.length
    val complete: Boolean get() = sb.length >= declared

    /** Refuses the blob on its declared length alone, before any part is accepted. */
    fun refusal(): String? = when {
        declared < 0 -> UNREADABLE
        // Example: maxBytes 3 allows 4*3/3+8 = 12 characters. The slack makes this bound loose, so
        // finish checks the decoded size again.
        declared > maxBase64(maxBytes) -> "too_large"
        else -> null
    }

    /** Refuses a part that is larger than a chunk or that would overrun the declared length. */
    fun add(part: String): String? {
        if (part.length > chunk) return UNREADABLE
        // Summed as Long so a length near Int.MAX_VALUE cannot wrap negative and slip past the
        // check.
        if (sb.length.toLong() + part.length > declared) return UNREADABLE
        sb.append(part)
        return null
    }

    fun finish(): Outcome {
        // Malformed Base64 makes the decoder throw, and that is reported as unreadable.
        val bytes = runCatching { Base64.getDecoder().decode(sb.toString()) }.getOrNull()
            ?: return Outcome.Failed(UNREADABLE)
        return if (bytes.size.toLong() > maxBytes) Outcome.Failed("too_large") else Outcome.Ok(bytes)
    }

    companion object {
        /** The most a single part may carry. */
        const val CHUNK: Int = 1 shl 20
        const val UNREADABLE = "unreadable"

        /** The longest Base64 text that can still decode to at most [maxBytes] bytes. */
        fun maxBase64(maxBytes: Long): Long = 4 * maxBytes / 3 + 8
    }
}
