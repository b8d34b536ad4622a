package com.pelberio.mika.license

/** RFC 4648 base32 (A-Z, 2-7) as the SY1- codes carry it; padding is optional. */
object Base32 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /** The bytes, or null when [text] holds a character outside the alphabet. */
    fun decode(text: String): ByteArray? {
        val chars = text.trimEnd('=')
        val out = java.io.ByteArrayOutputStream(chars.length * 5 / 8)
        var buffer = 0
        var bits = 0
        for (c in chars) {
            val value = ALPHABET.indexOf(c.uppercaseChar())
            if (value < 0) return null
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }
}
