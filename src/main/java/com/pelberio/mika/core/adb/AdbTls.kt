package com.pelberio.mika.core.adb

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/**
 * adb's TLS as a host speaks it: wireless-debugging pairing (TLS 1.3, exported keying material,
 * SPAKE2, then each side's public key sealed with the agreed key) and the TLS upgrade of a
 * connection ([connect]). Certificates are self-signed on both sides, so none is checked here: pairing proves
 * the peer knows the code, and adbd admits only keys it has paired with.
 */
class AdbTls(private val identity: AdbIdentity, private val exporter: KeyingMaterialExporter) {

    private val context: SSLContext by lazy {
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("adb", identity.keyPair.private, CharArray(0), arrayOf(identity.certificate))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, CharArray(0)) }
        SSLContext.getInstance("TLSv1.3").apply { init(managers.keyManagers, arrayOf(TrustAny), null) }
    }

    /** Wraps [plain] in a client TLS 1.3 session and completes the handshake. */
    fun upgrade(plain: Socket, host: String, port: Int): SSLSocket {
        val ssl = context.socketFactory.createSocket(plain, host, port, true) as SSLSocket
        ssl.useClientMode = true
        ssl.enabledProtocols = arrayOf("TLSv1.3")
        ssl.startHandshake()
        return ssl
    }

    /**
     * Pairs with the phone's pairing service at [host]:[port] using the six-digit [code].
     * A wrong code fails with [AdbConnectionException.Reason.WRONG_CODE].
     */
    fun pair(host: String, port: Int, code: String) {
        val plain = Socket()
        try {
            plain.connect(InetSocketAddress(host, port), TIMEOUT_MS)
            plain.soTimeout = TIMEOUT_MS
            val ssl = try {
                upgrade(plain, host, port)
            } catch (e: IOException) {
                throw AdbConnectionException(AdbConnectionException.Reason.TLS_FAILED, "pairing TLS failed: ${e.message}", e)
            }
            val exported = exporter.export(ssl, EXPORT_LABEL, EXPORT_SIZE)
            val input = DataInputStream(ssl.inputStream)
            val output = DataOutputStream(ssl.outputStream)
            val spake = Spake2(true, CLIENT_NAME, SERVER_NAME)
            writePacket(output, SPAKE2_MSG, spake.generateMessage(code.toByteArray() + exported))
            val key = try {
                spake.processMessage(readPacket(input, SPAKE2_MSG))
            } catch (e: IllegalArgumentException) {
                throw wrongCode(e)
            }
            val cipher = PairingCipher(key)
            val info = ByteArray(PEER_INFO_SIZE)
            identity.adbPublicKey.toByteArray().copyInto(info, 1)
            writePacket(output, PEER_INFO, cipher.seal(info))
            try {
                cipher.open(readPacket(input, PEER_INFO))
            } catch (e: AEADBadTagException) {
                throw wrongCode(e)
            } catch (e: EOFException) {
                // adbd closes without answering when it could not open our packet.
                throw wrongCode(e)
            }
        } catch (e: AdbConnectionException) {
            throw e
        } catch (e: IOException) {
            throw AdbConnectionException(AdbConnectionException.Reason.CONNECT_FAILED, "pairing failed: ${e.message}", e)
        } finally {
            runCatching { plain.close() }
        }
    }

    /**
     * Opens an adb session at [host]:[port]: CNXN, the device's STLS upgrade to TLS, then its CNXN.
     * A device that does not know this host's key ends TLS: [AdbConnectionException.Reason.UNAUTHORIZED].
     */
    fun connect(host: String, port: Int): AdbConnection {
        val plain = Socket()
        try {
            plain.connect(InetSocketAddress(host, port), TIMEOUT_MS)
            plain.soTimeout = TIMEOUT_MS
            plain.getOutputStream().apply {
                write(AdbMessage(AdbMessage.CNXN, AdbMessage.VERSION, AdbMessage.MAX_PAYLOAD, "host::\u0000".toByteArray()).encode())
                flush()
            }
            val stls = AdbMessage.read(DataInputStream(plain.getInputStream()))
            if (stls?.command != AdbMessage.STLS) {
                throw AdbConnectionException(AdbConnectionException.Reason.TLS_FAILED, "the device did not offer TLS: $stls")
            }
            plain.getOutputStream().apply {
                write(AdbMessage(AdbMessage.STLS, AdbMessage.STLS_VERSION, 0).encode())
                flush()
            }
            val ssl = try {
                upgrade(plain, host, port)
            } catch (e: IOException) {
                throw AdbConnectionException(AdbConnectionException.Reason.UNAUTHORIZED, "the device refused this host's key", e)
            }
            val input = DataInputStream(ssl.inputStream)
            // TLS 1.3 lets the device reject the certificate after our side of the handshake is done.
            val hello = try {
                AdbMessage.read(input)
            } catch (e: IOException) {
                null
            }
            if (hello?.command != AdbMessage.CNXN) {
                throw AdbConnectionException(AdbConnectionException.Reason.UNAUTHORIZED, "the device refused this host's key")
            }
            plain.soTimeout = 0
            return AdbConnection(ssl, input, ssl.outputStream)
        } catch (e: AdbConnectionException) {
            runCatching { plain.close() }
            throw e
        } catch (e: IOException) {
            runCatching { plain.close() }
            throw AdbConnectionException(AdbConnectionException.Reason.CONNECT_FAILED, "cannot connect to $host:$port: ${e.message}", e)
        }
    }

    private fun wrongCode(e: Exception) =
        AdbConnectionException(AdbConnectionException.Reason.WRONG_CODE, "the phone refused the pairing code", e)

    /** AES-128-GCM under the HKDF-SHA256 of the SPAKE2 key; each side's counter starts at 0. */
    internal class PairingCipher(spakeKey: ByteArray) {
        private val key = SecretKeySpec(
            ByteArray(16).also {
                HKDFBytesGenerator(SHA256Digest()).apply {
                    init(HKDFParameters(spakeKey, null, "adb pairing_auth aes-128-gcm key".toByteArray()))
                }.generateBytes(it, 0, it.size)
            },
            "AES",
        )
        private var sealed = 0L
        private var opened = 0L

        fun seal(plain: ByteArray): ByteArray = run(Cipher.ENCRYPT_MODE, sealed++, plain)

        fun open(box: ByteArray): ByteArray = run(Cipher.DECRYPT_MODE, opened++, box)

        private fun run(mode: Int, counter: Long, data: ByteArray): ByteArray {
            val nonce = ByteArray(12)
            for (i in 0 until 8) nonce[i] = (counter ushr (8 * i)).toByte()
            return Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, key, GCMParameterSpec(128, nonce))
                doFinal(data)
            }
        }
    }

    private object TrustAny : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        const val EXPORT_LABEL = "adb-label\u0000"
        const val EXPORT_SIZE = 64
        const val SPAKE2_MSG = 0
        const val PEER_INFO = 1

        /** Type byte (0 = adb RSA public key), then the key text, zero-padded. */
        const val PEER_INFO_SIZE = 8192
        private const val TIMEOUT_MS = 10_000
        private const val MAX_PACKET = 2 * PEER_INFO_SIZE

        /** The names enter the SPAKE2 transcript with their terminating zero. */
        val CLIENT_NAME = "adb pair client\u0000".toByteArray()
        val SERVER_NAME = "adb pair server\u0000".toByteArray()

        /** Pairing packets: version 1, type, big-endian payload size, payload. */
        fun writePacket(out: DataOutputStream, type: Int, payload: ByteArray) {
            out.writeByte(1)
            out.writeByte(type)
            out.writeInt(payload.size)
            out.write(payload)
            out.flush()
        }

        fun readPacket(input: DataInputStream, type: Int): ByteArray {
            val version = input.readUnsignedByte()
            val got = input.readUnsignedByte()
            val size = input.readInt()
            if (version != 1 || got != type || size !in 1..MAX_PACKET) throw IOException("unexpected pairing packet $version/$got/$size")
            return ByteArray(size).also { input.readFully(it) }
        }
    }
}
