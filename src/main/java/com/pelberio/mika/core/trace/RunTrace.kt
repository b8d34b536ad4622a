package com.pelberio.mika.core.trace

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.InferenceProtocol
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.tool.Verb
import io.opentelemetry.proto.trace.v1.Span
import java.io.IOException
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.ByteString.Companion.toByteString

/** Converts one agent run into a locally retained OTLP trace with blob-backed bodies. */
internal class RunTrace(internal val archive: TraceArchive, private val byteLimit: Int) : RunSink {
  /**
   * Wall-clock start in nanoseconds; nowNanos adds monotonic elapsed time to it, so span
   * timestamps keep moving forward even if the system clock is adjusted mid-run.
   */
  private val wallStart = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())
  private val tickStart = System.nanoTime()
  /**
   * The root is stored once at construction with status "partial". Only finish seals it again with
   * the final status.
   */
  private val root = LocalSpan(LocalSpan.randomId(16), "invoke_agent Mika", start = nowNanos())
    .setAttribute("gen_ai.operation.name", "invoke_agent")
    .setAttribute("mika.status", "partial")
    .setAttribute("mika.trace.format_version", 2L)
  /**
   * Child spans that are opened but not yet sealed. end and httpStatus ignore spans missing from
   * this set, and finish seals whatever is left here.
   */
  private val pending = mutableSetOf<LocalSpan>()
  /**
   * Tool spans opened by toolStarted, keyed by step and call id, until the matching ToolResult
   * event seals them.
   */
  private val toolSpans = mutableMapOf<Pair<Int, String>, LocalSpan>()
  /**
   * Compares models by instance identity, not equals. It holds each model's last request as (path,
   * digest) pairs so the next request can be diffed.
   */
  private val previous = IdentityHashMap<ChatModel, List<Pair<String, String>>>()
  /**
   * Attempt counter per step. The first chat span of a step gets 1 and each retry of that step
   * adds one.
   */
  private val attempts = mutableMapOf<Int, Long>()
  private var bytes = 0
  private var count = 0
  private var toolsOpened = false
  /**
   * Only the first failure from seal is kept, along with that span's step. The next record call or
   * finish turns it into the stop reason.
   */
  private var writeFailure: Exception? = null
  private var failedWriteStep: Long? = null
  private var truncated = false
  private var outcome: String? = null
  /**
   * Volatile because modelCall and begin read it without taking the lock.
   */
  @Volatile private var recording = true

  init {
    checkpoint(root)
  }

  private fun nowNanos() = wallStart + (System.nanoTime() - tickStart)
  private fun checkpoint(span: LocalSpan) = archive.store(span.snapshot())

  private fun seal(span: LocalSpan, end: Long = nowNanos()) {
    try {
      archive.store(span.snapshot(end))
    } catch (error: Exception) {
      if (writeFailure == null) {
        writeFailure = error
        failedWriteStep = span.step
      }
    }
  }

  /** Runs one model call inside its trace context and records how the call ended. */
  internal suspend fun modelCall(
    step: Int,
    model: ChatModel,
    verb: (String?) -> Verb?,
    change: String?,
    messages: List<Message>,
    block: suspend () -> ModelReply
  ): ModelReply {
    // Once the trace is stopped, the model call still runs, just with no trace context.
    if (!recording) return block()
    val call = TraceCall(this, step, model, verb, change, messages)
    var status = "error"
    var reply: ModelReply? = null
    try {
      // Status stays "error" for any exception other than cancellation, and the finally block
      // reports it before the exception propagates.
      return withContext(call) { block() }.also {
        reply = it
        status = "ok"
      }
    } catch (error: CancellationException) {
      status = "cancelled"
      throw error
    } finally {
      call.finish(status, reply)
    }
  }

  /** Captures one attempt's request blocks and opens its chat span. */
  internal fun begin(
    call: TraceCall,
    body: JsonObject,
    messages: List<Message>,
    start: Long = TimeUnit.NANOSECONDS.toMillis(nowNanos()),
    provider: String,
    protocol: InferenceProtocol
  ): LocalSpan? {
    if (!recording) return null
    // The request blocks are built outside the lock. A capture failure stops the whole trace
    // rather than just skipping this span.
    val blocks = try {
      TracePayload.blocks(body, messages, call.verb, protocol)
    } catch (_: Exception) {
      finish("capture_error", call.step.toLong(), "request")
      return null
    } catch (_: StackOverflowError) {
      finish("capture_error", call.step.toLong(), "request")
      return null
    }
    return beginPrepared(call, blocks, start, provider)
  }

  /**
   * Synchronized with the other mutating methods because they all share the span sets, counters
   * and byte total.
   */
  @Synchronized
  private fun beginPrepared(
    call: TraceCall,
    blocks: List<RequestBlock>,
    start: Long,
    provider: String
  ): LocalSpan? {
    // record is inline, so the return null below leaves beginPrepared directly.
    return record(call.step.toLong()) {
      val span = child(
        "chat ${TracePayload.label(call.model.name)}",
        call.step,
        Span.SpanKind.SPAN_KIND_CLIENT,
        start
      )
      val attempt = (attempts[call.step] ?: 0L) + 1L
      attempts[call.step] = attempt
      span.setAttribute("gen_ai.operation.name", "chat")
        .setAttribute("gen_ai.request.model", TracePayload.label(call.model.name))
        .setAttribute("mika.attempt", attempt)
        .setAttribute("mika.request.captured", true)
      span.setAttribute("gen_ai.provider.name", provider)
      // Joins the pending tools_opened flag and the call's change, for example
      // "tools_opened,<change>". It is set only when at least one is present.
      listOfNotNull(
        "tools_opened".takeIf { toolsOpened },
        call.takeChange()
      ).joinToString(",").takeIf(String::isNotEmpty)?.let { change ->
        span.setAttribute("mika.context.change", change)
      }
      // Cleared so the tools_opened flag is reported only on the first chat span after the State
      // event.
      toolsOpened = false
      val previousPaths = blocks.map { it.path to it.digest }
      val previousModel = previous.put(call.model, previousPaths)
      // Names the first block that differs from this model's previous request.
      val divergence = previousModel?.let { old ->
        val newPaths = previousPaths.map { it.first }.toSet()
        val firstSharedDifference =
          (0 until minOf(old.size, blocks.size)).firstOrNull { old[it] != previousPaths[it] }
            ?: minOf(old.size, blocks.size)
        when {
          // Worked example: old [a,b] with new [a,b,c] gives "append c". Old [a,b,c] with new
          // [a,b] gives "removed c". Equal length with no difference gives "same".
          firstSharedDifference == blocks.size && blocks.size == old.size -> "same"
          firstSharedDifference == old.size -> "append ${blocks[firstSharedDifference].path}"
          firstSharedDifference == blocks.size -> "removed ${old[firstSharedDifference].first}"
          else -> {
            val oldPath = old[firstSharedDifference].first
            val newPath = blocks[firstSharedDifference].path
            // Worked example: old [a,b] with new [a,x,b] reports "x", because b still appears
            // later. Old [a,b] with new [a,c] reports "removed b". Comparing digests means a
            // changed body under the same path reports that path.
            if (oldPath in newPaths) {
              newPath
            } else {
              "removed $oldPath"
            }
          }
        }
      } ?: "first"
      span.setAttribute("mika.context.first_changed_block", divergence)
      val parts = mutableListOf<BodyPart>()
      blocks.forEach { block ->
        val raw = block.text.toByteArray()
        val digest = raw.toByteString().sha256().hex()
        // A block whose digest is already archived adds no new bytes, so a prefix repeated across
        // calls is counted against the limit only once.
        val additionalBytes = if (archive.hasBlock(digest)) 0 else raw.size
        // Each body part reserves 192 bytes of overhead against the run's limit.
        if (
          bytes + additionalBytes + (parts.size + 1) * 192 > byteLimit
        ) {
          // Worked example: with a limit of 10000, 9000 bytes used, two parts so far and a new
          // 700-byte block, 9000+700+3*192=10276 exceeds the limit. That block is recorded as a
          // cut part with no digest, and the trace stops.
          span.setAttribute("mika.status", "truncated")
          parts.add(BodyPart(block.path, null, true, "run_body_limit"))
          bytes += archive.writeBody(span.id, parts)
          checkpoint(span)
          finish("run_body_limit", call.step.toLong(), block.path)
          return null
        }
        // Any truncated block keeps the root status at "partial" when the run finishes.
        if (block.truncation != null) truncated = true
        bytes += archive.putBlock(digest, raw, block.path)
        parts.add(BodyPart(block.path, digest, block.truncation != null, block.truncation))
      }
      bytes += archive.writeBody(span.id, parts)
      checkpoint(span)
      span
    }
  }

  @Synchronized
  internal fun httpStatus(span: LocalSpan, code: Int) {
    // A status that arrives after the span ended or the trace stopped is dropped.
    if (span in pending) span.setAttribute("http.response.status_code", code.toLong())
  }

  @Synchronized
  internal fun end(
    span: LocalSpan?,
    status: String,
    input: Int?,
    cached: Int?,
    output: Int?,
    replyText: (() -> CapturedReply)? = null
  ) {
    // A null span comes from begin failing or stopping. Spans already sealed, for example by
    // finish, are not ended twice.
    if (span == null || !recording || span !in pending) return
    record(span.step) {
      input?.let { span.setAttribute("gen_ai.usage.input_tokens", it.toLong()) }
      cached?.let { span.setAttribute("gen_ai.usage.cache_read.input_tokens", it.toLong()) }
      output?.let { span.setAttribute("gen_ai.usage.output_tokens", it.toLong()) }
      // The reply is built only here, so nothing is captured once recording stops.
      replyText?.let {
        val reply = it()
        val raw = reply.text.toByteArray()
        // Unlike request blocks, this check adds no per-part overhead. A reply that does not fit
        // is replaced by a "[truncated]" placeholder.
        val fits = bytes + raw.size <= byteLimit
        val replyTruncation = if (fits) reply.truncation else "run_body_limit"
        if (replyTruncation != null) {
          truncated = true
          span.setAttribute("mika.trace.reply_truncation", replyTruncation)
        }
        val body = if (fits) raw else "[truncated]".toByteArray()
        archive.writeReply(span.id, body)
        bytes += body.size
      }
      span.setAttribute("mika.status", status)
      if (status == "error") span.error()
      pending.remove(span)
      // The span leaves pending before sealing, so a write failure here is kept in writeFailure
      // rather than leaving the span open.
      seal(span)
    }
  }

  @Synchronized
  internal fun toolStarted(step: Int, name: String, callId: String, start: Long) {
    record(step.toLong()) {
      val span = tool(step, name, callId, start)
      // A later ToolResult with the same step and call id finds and seals this span.
      toolSpans[step to callId] = span
      checkpoint(span)
    }
  }

  private fun tool(step: Int, name: String, callId: String?, start: Long): LocalSpan {
    val tool = TracePayload.label(name)
    return child("execute_tool $tool", step, Span.SpanKind.SPAN_KIND_INTERNAL, start).apply {
      setAttribute("gen_ai.operation.name", "execute_tool")
      setAttribute("gen_ai.tool.name", tool)
      if (callId != null) setAttribute("gen_ai.tool.call.id", TracePayload.label(callId))
    }
  }

  @Synchronized
  override fun event(e: RunEvent) {
    // Only tool results carry a step, so other events stop the trace with no stopped_step.
    record((e as? RunEvent.ToolResult)?.step?.toLong()) {
      when (e) {
        is RunEvent.ToolResult -> if (e.source == "model") {
          // With no matching started span, one is created after the fact, starting at atMs minus
          // durationMs.
          val span = e.callId?.let { toolSpans.remove(e.step to it) }
            ?: tool(e.step, e.tool, e.callId, e.atMs - e.durationMs)
          span.setAttribute("mika.tool.duration_ms", e.durationMs)
          // A result counts as failed when its JSON object has "ok": false. The regex also catches
          // text starting with {"ok": false when JSON parsing fails.
          val failed = runCatching {
            Json.parseToJsonElement(e.resultJson).jsonObject["ok"]?.jsonPrimitive?.booleanOrNull == false
          }.getOrDefault(false) || Regex("""^\{\s*"ok"\s*:\s*false\b""").containsMatchIn(e.resultJson)
          span.setAttribute("mika.status", if (failed) "error" else "ok")
          if (failed) span.error()
          // The tool span ends at the event's own time rather than at the moment it is sealed.
          seal(span, TimeUnit.MILLISECONDS.toNanos(e.atMs))
          pending.remove(span)
        }
        is RunEvent.State -> if (e.name == "tools_opened") toolsOpened = true
        is RunEvent.TaskEnded -> outcome = e.outcome
        else -> Unit
      }
    }
  }

  private fun child(name: String, step: Int, kind: Span.SpanKind, start: Long): LocalSpan {
    // At most 1024 child spans per run. The exception reaches record, which stops the trace with
    // "span_limit".
    if (count >= 1024) throw SpanLimitReached()
    count++
    val span = LocalSpan(
      root.traceId,
      name,
      root,
      kind,
      step.toLong(),
      TimeUnit.MILLISECONDS.toNanos(start)
    )
      .setAttribute("mika.step.index", step.toLong())
      .setAttribute("mika.sequence", count.toLong())
      .setAttribute("mika.status", "partial")
    pending += span
    return span
  }

  /** Seals any still-open spans and records the run's final outcome on the root. */
  @Synchronized
  internal fun finish(reason: String? = null, step: Long? = null, block: String? = null) {
    if (!recording) return
    // Set first so that nested record calls, and any second call to finish, do nothing.
    recording = false
    // Checked before the remaining spans are sealed, because any span still open means the run did
    // not close all its work.
    val complete = pending.isEmpty()
    pending.forEach { seal(it) }
    pending.clear()
    toolSpans.clear()
    previous.clear()
    val storageFailure = writeFailure
    // An explicit reason wins. Otherwise the order is storage failure, cancellation, open spans,
    // missing outcome.
    val stopReason = reason ?: when {
      storageFailure != null -> failureReason(storageFailure)
      outcome == "cancelled" -> "run_cancelled"
      !complete -> "unfinished_spans"
      outcome == null -> "missing_run_outcome"
      else -> null
    }
    // outcome cannot be null here: a null outcome with no other reason produces
    // "missing_run_outcome", which makes stopReason non-null.
    val rootStatus = if (stopReason == null && !truncated) outcome!! else "partial"
    stopReason?.let { root.setAttribute("mika.trace.stop_reason", it) }
    (step ?: failedWriteStep)?.let { root.setAttribute("mika.trace.stopped_step", it) }
    (block ?: (storageFailure as? TraceDiskFull)?.block)?.let {
      root.setAttribute("mika.trace.stopped_block", it)
    }
    outcome?.let { root.setAttribute("mika.run.outcome", it) }
    root.setAttribute("mika.status", rootStatus)
    // The root is marked as an error only for a "failed" or "error" outcome reached with no stop
    // reason and no truncation.
    if (rootStatus == "failed" || rootStatus == "error") root.error()
    seal(root)
  }

  private fun failureReason(error: Exception) = when (error) {
    is SpanLimitReached -> "span_limit"
    is TraceDiskFull -> "storage_limit"
    is IOException -> "write_error"
    else -> "capture_error"
  }

  private class SpanLimitReached : Exception()

  private inline fun <T> record(step: Long?, block: () -> T?): T? {
    if (!recording) return null
    /**
     * A failure from an earlier seal stops the trace now, and finish derives the reason from
     * writeFailure.
     */
    if (writeFailure != null) return finish().let { null }
    return try {
      block()
    } catch (error: Exception) {
      // Any exception from the block, including the span limit and disk-full errors, ends the
      // whole trace instead of propagating to the caller.
      finish(failureReason(error), step, (error as? TraceDiskFull)?.block)
      null
    } catch (error: StackOverflowError) {
      finish("capture_error", step)
      null
    }
  }
}
