package com.pelberio.mika.stubs.adbd

import com.pelberio.mika.core.adb.AdbIdentity
import com.pelberio.mika.core.adb.AdbMessage
import com.pelberio.mika.core.adb.AdbPublicKey
import com.pelberio.mika.core.adb.AdbTls
import com.pelberio.mika.core.adb.KeyingMaterialExporter
import com.pelberio.mika.core.adb.Spake2
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import org.conscrypt.Conscrypt

/**
 * Stand-in for the phone's adbd wireless-debugging pairing service, on the loopback address with a
 * free port: TLS 1.3 (Conscrypt, which exports keying material), SPAKE2 as the server, then
 * the sealed peer-info exchange. Like adbd it closes without answering when the host's packet does
 * not open (a wrong code); a host it paired with lands in [paired]. On [connectPort] it speaks the adb
 * protocol after the STLS upgrade, admits only paired keys, and runs `shell:` streams with this
 * machine's `sh`.
 */
class AdbdStandIn(private val code: String) : Closeable {
    private val identity = AdbIdentity.generate("adbd@stand-in")
    private val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
    val host: String = server.inetAddress.hostAddress
    val pairingPort: Int get() = server.localPort
    private val connectServer = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
    val connectPort: Int get() = connectServer.localPort

    /** The adb public keys of the hosts that paired. */
    val paired = CopyOnWriteArrayList<String>()

    private val context = SSLContext.getInstance("TLSv1.3", Conscrypt.newProvider()).apply {
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("adbd", identity.keyPair.private, CharArray(0), arrayOf(identity.certificate))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, CharArray(0)) }
        init(managers.keyManagers, arrayOf(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }), null)
    }

    init {
        listen(server) { pair(it) }
        listen(connectServer) { serve(it) }
    }

    private fun listen(socket: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true, name = "adbd-stand-in") {
        while (!socket.isClosed) {
            val plain = runCatching { socket.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { plain.use { runCatching { handle(it) } } }
        }
    }

    private fun tls(plain: Socket): SSLSocket =
        (context.socketFactory.createSocket(plain, null, plain.port, false) as SSLSocket).apply {
            useClientMode = false
            needClientAuth = true
            startHandshake()
        }

    private fun serve(plain: Socket) {
        val raw = DataInputStream(plain.getInputStream())
        if (AdbMessage.read(raw)?.command != AdbMessage.CNXN) return
        plain.getOutputStream().write(AdbMessage(AdbMessage.STLS, AdbMessage.STLS_VERSION, 0).encode())
        if (AdbMessage.read(raw)?.command != AdbMessage.STLS) return
        val ssl = tls(plain)
        val key = ssl.session.peerCertificates[0].publicKey as RSAPublicKey
        val encoded = Base64.getEncoder().encodeToString(AdbPublicKey.encode(key)) + " "
        if (paired.none { it.startsWith(encoded) }) return
        val input = DataInputStream(ssl.inputStream)
        val out = ssl.outputStream
        fun send(m: AdbMessage) = out.write(m.encode()).also { out.flush() }
        send(AdbMessage(AdbMessage.CNXN, AdbMessage.VERSION, AdbMessage.MAX_PAYLOAD, "device::\u0000".toByteArray()))
        var ids = 100
        while (true) {
            val m = AdbMessage.read(input) ?: return
            if (m.command != AdbMessage.OPEN) continue
            val local = ids++
            send(AdbMessage(AdbMessage.OKAY, local, m.arg0))
            val command = String(m.data).trimEnd('\u0000').removePrefix("shell:")
            val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes()
            process.waitFor()
            if (output.isNotEmpty()) {
                send(AdbMessage(AdbMessage.WRTE, local, m.arg0, output))
                AdbMessage.read(input) ?: return
            }
            send(AdbMessage(AdbMessage.CLSE, local, m.arg0))
        }
    }

    private fun pair(plain: Socket) {
        val ssl = tls(plain)
        val exported = conscryptExporter.export(ssl, AdbTls.EXPORT_LABEL, AdbTls.EXPORT_SIZE)
        val input = DataInputStream(ssl.inputStream)
        val output = DataOutputStream(ssl.outputStream)
        val spake = Spake2(false, AdbTls.SERVER_NAME, AdbTls.CLIENT_NAME)
        val theirs = AdbTls.readPacket(input, AdbTls.SPAKE2_MSG)
        AdbTls.writePacket(output, AdbTls.SPAKE2_MSG, spake.generateMessage(code.toByteArray() + exported))
        val cipher = AdbTls.PairingCipher(spake.processMessage(theirs))
        // A wrong code fails here and the connection just closes, as adbd does.
        val info = cipher.open(AdbTls.readPacket(input, AdbTls.PEER_INFO))
        paired += String(info, 1, info.size - 1).trimEnd('\u0000')
        val mine = ByteArray(AdbTls.PEER_INFO_SIZE)
        identity.adbPublicKey.toByteArray().copyInto(mine, 1)
        AdbTls.writePacket(output, AdbTls.PEER_INFO, cipher.seal(mine))
        ssl.close()
    }

    override fun close() {
        server.close()
        connectServer.close()
    }
}

/** RFC 5705 export through Conscrypt, the TLS stack Android's own export goes through. */
val conscryptExporter = KeyingMaterialExporter { socket, label, length -> Conscrypt.exportKeyingMaterial(socket, label, null, length) }
