package com.pelberio.mika.core.trace

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.InferenceProtocol
import com.pelberio.mika.core.model.InferenceRequest
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.ReportedTokens
import com.pelberio.mika.core.tool.Verb
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Per-call context carried on the coroutine: the run, step and model of the call, plus the
 * currently open [Attempt] whose span is closed by [finish].
 */
internal class TraceCall(
    val run: RunTrace,
    val step: Int,
    val model: ChatModel,
    val verb: (String?) -> Verb,
    change: String?,
    private val messages: List<Message> = emptyList(),
) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion key lets code read the active call from the coroutine context as
     * coroutineContext[TraceCall].
     */
    companion object Key : CoroutineContext.Key<TraceCall>

    /**
     * Per-attempt handle returned by [TraceCall.sending]; collects usage from streamed packets.
     */
    inner class Attempt(
        val span: LocalSpan,
        private val protocol: InferenceProtocol,
    ) {
        /**
         * Usage merged from every streamed packet seen so far.
         */
        @Volatile
        var usage: ReportedTokens? = null
            private set

        fun httpStatus(code: Int) {
            run.httpStatus(span, code)
        }

        fun packet(data: String) {
            if (!data.trimStart().startsWith("{")) return
            if ("usage" !in data && "\\u" !in data) return
            val obj =
                try {
                    // Malformed JSON throws a SerializationException, which is an
                    // IllegalArgumentException; it and non-object JSON are ignored.
                    Json.parseToJsonElement(data) as? JsonObject
                } catch (_: IllegalArgumentException) {
                    null
                } ?: return
            // Merge per field: a later packet overrides only the counts it reports. Input 100 from
            // one packet and output 20 from a later one give input 100, output 20.
            protocol.usageIn(obj)?.let { fresh ->
                val prev = usage
                usage =
                    ReportedTokens(
                        fresh.input ?: prev?.input,
                        fresh.output ?: prev?.output,
                        fresh.cached ?: prev?.cached,
                    )
            }
        }
    }

    /**
     * The [Attempt] for the call that is currently sending.
     */
    private var current: Attempt? = null

    /**
     * Context change note, handed out once by [takeChange].
     */
    private var pendingChange: String? = change

    /**
     * The note is returned once; later calls return null.
     */
    fun takeChange(): String? = pendingChange.also { pendingChange = null }

    /**
     * Open a fresh Attempt; closes a prior attempt that is still open as an error first.
     */
    fun sending(req: InferenceRequest): Attempt? {
        // An attempt still open when a new one is sent never finished, so its span is closed as an
        // error first.
        finish("error", reply = null)
        val span = begin(req.payload, messages, req.provider, req.protocol)
        // With no span, current stays null, and finish does nothing for this attempt.
        if (span == null) return null
        val a = Attempt(span, req.protocol)
        current = a
        return a
    }

    /**
     * Close the current attempt's span with its status and the last usage seen while streaming.
     */
    fun finish(status: String, reply: ModelReply?) {
        val a = current ?: return
        // Clearing current before ending means a repeated finish cannot end the same span twice.
        current = null
        val seen = a.usage
        run.end(
            a.span,
            status,
            seen?.input,
            seen?.cached,
            seen?.output,
            reply?.let { r -> { TracePayload.reply(r, verb) } },
        )
    }

    fun begin(
        body: JsonObject,
        messages: List<Message>,
        provider: String = "openai_compatible",
        protocol: InferenceProtocol = InferenceProtocol.Responses,
    ): LocalSpan? = run.begin(this, body, messages, provider = provider, protocol = protocol)
}
