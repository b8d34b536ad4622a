package com.pelberio.mika

import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory

/** Starts a stand-in server of stubs/ once for this test JVM, on 127.0.0.1 with a free port. */
object Stubs {
    private val ports = mutableMapOf<List<String>, Int>()

    /** The port of `python3 <script> <args>`, which prints its port as the last word of its first line. */
    @Synchronized
    fun port(script: String, vararg args: String): Int = ports.getOrPut(listOf(script) + args) {
        val process = ProcessBuilder(listOf("python3", File(script).absolutePath) + args).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine()?.trim()?.substringAfterLast(' ')?.toIntOrNull()
            ?: error("$script did not start")
    }

    /**
     * Starts the relay gateway stand-in, which issues [RELAY_CODE], and has this JVM trust its
     * certificate (before the clients that reach it are built); its origin.
     */
    fun relayGateway(): String {
        val cert = File.createTempFile("gateway", ".pem")
        val port = port("stubs/relay/gateway.py", "--cert", cert.path, "--code", RELAY_CODE)
        val trust = File.createTempFile("trust", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("gateway", cert.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
            trust.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        return "https://127.0.0.1:$port"
    }

    const val RELAY_CODE = "stand-in-pairing-code"

    /** Points LicenseApi at the licence server stand-in (before LicenseApi is first used). */
    fun licenseServer() {
        System.setProperty("mika.license.site", "http://127.0.0.1:${port("stubs/license/server.py")}")
    }
}
