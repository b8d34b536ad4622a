package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.StreamingChatModel
import com.pelberio.mika.core.model.ToolSpec

/** [model] with each reply's usage booked to [sink] under [source]; a streaming model stays streaming. */
fun metered(model: ChatModel, source: UsageSource, sink: UsageSink): ChatModel =
    if (model is StreamingChatModel) MeteredStreaming(model, source, sink) else Metered(model, source, sink)

private open class Metered(
    private val inner: ChatModel,
    protected val source: UsageSource,
    protected val sink: UsageSink,
) : ChatModel by inner {
    override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply =
        inner.complete(system, messages, tools).also { sink.record(source, it.usage) }
}

private class MeteredStreaming(
    private val inner: StreamingChatModel,
    source: UsageSource,
    sink: UsageSink,
) : Metered(inner, source, sink), StreamingChatModel {
    override suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply = inner.completeStreaming(system, messages, tools, onText).also { sink.record(source, it.usage) }
}
