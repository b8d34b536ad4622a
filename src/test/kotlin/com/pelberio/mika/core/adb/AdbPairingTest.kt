package com.pelberio.mika.core.adb

import com.pelberio.mika.stubs.adbd.AdbdStandIn
import com.pelberio.mika.stubs.adbd.conscryptExporter
import java.io.File
import java.nio.file.Files
import java.security.Security
import javax.crypto.KeyGenerator
import org.conscrypt.Conscrypt
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** Wireless-debugging pairing against the adbd stand-in (stubs/adbd). */
class AdbPairingTest {
    // The JVM's own TLS cannot export keying material (Android's can): Conscrypt, the stack under Android's, stands in.
    @Before fun provider() { Security.insertProviderAt(Conscrypt.newProvider(), 1) }

    @After fun dropProvider() { Security.removeProvider("Conscrypt") }

    @Test
    fun wrongCodeFailsRightCodePairsAndConnects() {
        val dir = Files.createTempDirectory("adb").toFile()
        val wrap = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val identities = AdbIdentitySource(WrappedKeyFile(File(dir, "adbkey.bin")) { wrap }, { "mika@test" })
        val tls = AdbTls(identities.forPairing(), conscryptExporter)
        AdbdStandIn("482913").use { adbd ->
            try {
                tls.pair(adbd.host, adbd.pairingPort, "111111")
                fail("a wrong code paired")
            } catch (e: AdbConnectionException) {
                assertEquals(AdbConnectionException.Reason.WRONG_CODE, e.reason)
            }
            assertTrue(adbd.paired.isEmpty())
            try {
                tls.connect(adbd.host, adbd.connectPort)
                fail("an unpaired host connected")
            } catch (e: AdbConnectionException) {
                assertEquals(AdbConnectionException.Reason.UNAUTHORIZED, e.reason)
            }
            tls.pair(adbd.host, adbd.pairingPort, "482913")
            assertEquals(listOf(identities.forPairing().adbPublicKey), adbd.paired)
            tls.connect(adbd.host, adbd.connectPort).use { adb ->
                assertEquals("mika\n", adb.shell("echo mika"))
                assertEquals("", adb.shell("true"))
            }
        }
        // The wrapped key reads back as the same identity, with its exponent recovered.
        val again = AdbIdentitySource(WrappedKeyFile(File(dir, "adbkey.bin")) { wrap }, { "mika@test" }).forConnect()
        assertEquals(AdbKeyState.Created, identities.state)
        assertArrayEquals(identities.forConnect().publicKey.encoded, again.publicKey.encoded)
        assertEquals(524, AdbPublicKey.encode(again.publicKey).size)
    }

    /** The local scan tells adb from other open ports, and leaves the app's own ports alone. */
    @Test
    fun localScanFindsAdbAmongOpenPorts() = runBlocking {
        AdbdStandIn("482913").use { adbd ->
            val scan = LocalPortScan(adbd.host, listOf(adbd.pairingPort, adbd.connectPort))
            assertEquals(ScanResult(listOf(AdbEndpoint(adbd.host, adbd.connectPort)), 2, 1), scan.scan(emptySet()))
            OwnListeningPorts.add(adbd.connectPort)
            try {
                assertEquals(ScanResult(emptyList(), 1, 0), scan.scan(emptySet()))
            } finally {
                OwnListeningPorts.remove(adbd.connectPort)
            }
        }
    }
}
