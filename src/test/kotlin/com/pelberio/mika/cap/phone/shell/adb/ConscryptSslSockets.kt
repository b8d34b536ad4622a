package com.pelberio.mika.cap.phone.shell.adb

import android.net.ssl.SSLSockets
import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Android's SSLSockets for the JVM sockets Robolectric hands out, whose TLS is Conscrypt's (the stack
 * under Android's): keying material is exported through Conscrypt, as Android does.
 */
@Implements(SSLSockets::class)
class ConscryptSslSockets {
    companion object {
        @JvmStatic
        @Implementation
        fun exportKeyingMaterial(socket: SSLSocket, label: String, context: ByteArray?, length: Int): ByteArray? =
            Conscrypt.exportKeyingMaterial(socket, label, context, length)
    }
}
