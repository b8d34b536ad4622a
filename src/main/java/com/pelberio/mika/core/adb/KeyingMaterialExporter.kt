package com.pelberio.mika.core.adb

import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket

/** RFC 5705 keying material of a finished TLS session (no context), which binds pairing to the connection. */
fun interface KeyingMaterialExporter {
    @Throws(SSLException::class)
    fun export(socket: SSLSocket, label: String, length: Int): ByteArray
}
