package com.pelberio.mika.core.adb

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.Socket

/**
 * An adb session over TLS: [AdbTls.connect] made it, [shell] runs commands through it one stream
 * at a time (OPEN, the device's WRTEs each answered with OKAY, until CLSE).
 */
class AdbConnection internal constructor(private val socket: Socket, private val input: DataInputStream, private val output: OutputStream) : Closeable {
    private var nextId = 1

    /** Runs [command] in the phone's shell and returns what it printed. */
    @Synchronized
    fun shell(command: String): String {
        val local = nextId++
        send(AdbMessage(AdbMessage.OPEN, local, 0, "shell:$command\u0000".toByteArray()))
        val out = ByteArrayOutputStream()
        while (true) {
            val m = AdbMessage.read(input) ?: throw IOException("adb connection closed")
            if (m.arg1 != local) continue
            when (m.command) {
                AdbMessage.OKAY -> {}
                AdbMessage.WRTE -> {
                    out.write(m.data)
                    send(AdbMessage(AdbMessage.OKAY, local, m.arg0))
                }
                AdbMessage.CLSE -> {
                    if (m.arg0 != 0) send(AdbMessage(AdbMessage.CLSE, local, m.arg0))
                    return out.toString(Charsets.UTF_8)
                }
            }
        }
    }

    private fun send(m: AdbMessage) {
        output.write(m.encode())
        output.flush()
    }

    override fun close() = socket.close()
}
