package com.pelberio.mika.core.cap.web.cdp

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** Opens byte streams to a DevTools server socket by its name. */
fun interface CdpTransport {
    /** Blocking; throws an IOException when the socket cannot be reached. */
    fun open(socketName: String): CdpStream
}

/** One open connection; [close] also ends a read blocked on [input]. */
class CdpStream(val input: InputStream, val output: OutputStream, private val onClose: () -> Unit) : Closeable {
    override fun close() = onClose()
}
