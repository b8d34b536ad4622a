package com.pelberio.mika.core.vision

/** A vision-capable model that answers questions about images for a run whose model cannot see. */
interface VisionService {
    /** The answer to [question] about [images], under the system prompt [role]; null when none came. */
    suspend fun ask(role: String, question: String, images: List<ByteArray>): String?
}
