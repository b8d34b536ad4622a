package com.pelberio.mika.core.shell

/** What the Settings "Pair with device" dialog shows: the six-digit code and the port after "ip:". */
data class PairingScreenReading(val code: String?, val port: Int?)

/** Reads the pairing dialog's texts and decides when a code read off the screen should be tried. */
object PairingScreen {
    private val CODE = Regex("""^\s*(\d{3}\s?\d{3})\s*$""")
    private val ADDRESS = Regex("""[\w.:\[\]%-]+:(\d{1,5})\s*$""")

    data class Attempt(val code: String, val port: Int?)

    /** The code and port among [texts], or null when neither is there. */
    fun read(texts: List<String>): PairingScreenReading? {
        val code = texts.firstNotNullOfOrNull { t -> CODE.find(t)?.groupValues?.get(1)?.let(PairingCode::normalize) }
        val port = texts.firstNotNullOfOrNull { t -> ADDRESS.find(t.trim())?.groupValues?.get(1)?.let(PairingCode::port) }
        return if (code == null && port == null) null else PairingScreenReading(code, port)
    }

    /**
     * Pair with [reading]'s code while the helper still needs pairing, the code is new, and a port is
     * known (read off the screen, or [discovered] by the pairing service search).
     */
    fun attempt(reading: PairingScreenReading, discovered: Boolean, status: BuiltinShellStatus, tried: Set<String>): Attempt? {
        val code = reading.code ?: return null
        if (code in tried) return null
        if (status == BuiltinShellStatus.Running || status == BuiltinShellStatus.Connecting) return null
        if (reading.port == null && !discovered) return null
        return Attempt(code, reading.port)
    }
}
