package com.pelberio.mika.core.model

import java.io.File

/** Starts stubs/llm/llm_stub.py (the stand-in LLM API) on localhost with a free port. */
internal class StandInLlm : AutoCloseable {
    private val process = ProcessBuilder("python3", File("stubs/llm/llm_stub.py").absolutePath, "--host", "localhost", "--port", "0")
        .redirectErrorStream(true).start()
    val port: Int = process.inputStream.bufferedReader().readLine()?.removePrefix("listening ")?.trim()?.toIntOrNull()
        ?: error("stand-in LLM did not start")
    val base = "http://localhost:$port"

    override fun close() {
        process.destroy()
    }
}
