package com.pelberio.mika

import java.io.File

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

    /** Points LicenseApi at the licence server stand-in (before LicenseApi is first used). */
    fun licenseServer() {
        System.setProperty("mika.license.site", "http://127.0.0.1:${port("stubs/license/server.py")}")
    }
}
