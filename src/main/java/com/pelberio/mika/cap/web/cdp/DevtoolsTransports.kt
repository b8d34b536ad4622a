package com.pelberio.mika.cap.web.cdp

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.ParcelFileDescriptor
import com.pelberio.mika.core.cap.web.cdp.CdpStream
import com.pelberio.mika.core.cap.web.cdp.CdpTransport
import java.io.FileInputStream
import java.io.FileOutputStream

/** The app connecting to its own WebView's DevTools socket (abstract UNIX socket). */
class DirectTransport : CdpTransport {
    override fun open(socketName: String): CdpStream {
        val socket = LocalSocket()
        socket.connect(LocalSocketAddress(socketName, LocalSocketAddress.Namespace.ABSTRACT))
        return CdpStream(socket.inputStream, socket.outputStream) {
            runCatching { socket.shutdownInput() }
            socket.close()
        }
    }
}

/** The socket opened for the app by a process allowed to connect to it (the phone helper). */
class RelayTransport(private val open: (String) -> ParcelFileDescriptor) : CdpTransport {
    override fun open(socketName: String): CdpStream {
        val fd = open.invoke(socketName)
        return CdpStream(FileInputStream(fd.fileDescriptor), FileOutputStream(fd.fileDescriptor)) { fd.close() }
    }
}
