package com.pelberio.mika.core.model

import com.pelberio.mika.MikaApp
import com.pelberio.mika.settings.ProviderConfig
import java.io.File

/** Starts stubs/llm/llm_stub.py (the stand-in LLM API) on localhost with a free port. */
internal class StandInLlm : AutoCloseable {
    private val process = ProcessBuilder("python3", File("stubs/llm/llm_stub.py").absolutePath, "--host", "localhost", "--port", "0")
        .redirectErrorStream(true).start()
    val port: Int = process.inputStream.bufferedReader().readLine()?.removePrefix("listening ")?.trim()?.toIntOrNull()
        ?: error("stand-in LLM did not start")
    val base = "http://localhost:$port"

    /** Connects the stand-in as a provider and makes its stub-chat the app's main model. */
    fun useAsMain(app: MikaApp) {
        val caps = Capabilities(toolCalls = true, vision = false, contextTokens = 128_000)
        val p = app.providers.connect("Stand-in", ProviderConfig.Kind.OpenAiCompat, "$base/v1", "sk-stand-in",
            listOf(ListedModel("stub-chat")), verified = setOf("stub-chat"))
        app.providers.use(ModelRole.Main, p.id, "stub-chat", caps)
    }

    override fun close() {
        process.destroy()
    }
}
