/*
 * Keeps one run's trace in a directory and exports it as an OTLP trace request. The root span goes
 * to root.pb and the other spans to spans/. Each span's captured request is a JSON manifest in
 * requests/, its reply is a .reply file beside it, and manifest parts may point at keyed files in
 * blocks/. initialize must run first so the subdirectories exist, and every write goes through
 * disk.write. save reads inside disk.read and rebuilds the spans, marking truncation and partial
 * runs, then writes plain protobuf or a zip that also holds each span's request text.
 */
package com.pelberio.mika.core.trace

import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.common.v1.AnyValue
import io.opentelemetry.proto.common.v1.ArrayValue
import io.opentelemetry.proto.common.v1.InstrumentationScope
import io.opentelemetry.proto.common.v1.KeyValue
import io.opentelemetry.proto.resource.v1.Resource
import io.opentelemetry.proto.trace.v1.ResourceSpans
import io.opentelemetry.proto.trace.v1.ScopeSpans
import io.opentelemetry.proto.trace.v1.Span
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.sequences.sequence
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.ByteString.Companion.toByteString

class TraceArchive internal constructor(
  internal val dir: File,
  private val disk: TraceDisk,
) {
  internal val root = File(dir, "root.pb")
  private val spanDir = File(dir, "spans")
  private val bodyDir = File(dir, "requests")

  private val blobs = File(dir, "blocks")

  val runId: String get() = dir.name

  internal fun initialize() {
    // mkdir returns false when a directory already exists, so initializing an existing archive
    // throws; the check stops at the first failure, and later directories are not created.
    if (!spanDir.mkdir() || !bodyDir.mkdir() || !blobs.mkdir()) throw IOException("trace directory")
  }

  internal fun store(message: Span) {
    val file =
      if (message.parentSpanId.isEmpty) {
        root
      } else {
        File(spanDir, "${message.id()}.pb")
      }
    disk.write(dir, file, message.toByteArray(), "span")
  }

  internal fun hasBlock(key: String): Boolean {
    return File(blobs, key).isFile
  }

  /**
   * Returns the number of bytes newly written: 0 when the key already exists, so a block shared by
   * several requests is stored and counted once.
   */
  internal fun putBlock(key: String, bytes: ByteArray, path: String): Int {
    val file = File(blobs, key)
    if (file.exists()) return 0
    disk.write(dir, file, bytes, path)
    return bytes.size
  }

  /**
   * Returns the encoded manifest size in bytes.
   */
  internal fun writeBody(id: String, parts: List<BodyPart>): Int {
    val value = Json.encodeToString(parts).toByteArray(Charsets.UTF_8)
    disk.write(dir, File(bodyDir, "$id.json"), value, "request_manifest")
    return value.size
  }

  // Streams the captured request parts of a span, followed by its reply if one was stored.
  private fun content(id: String): Sequence<String>? {
    // Ids that are not 16 lowercase hex characters, or that have no manifest, give null instead of
    // a path lookup.
    if (!id.matches(SPAN_ID)) return null
    val file = File(bodyDir, "$id.json")
    if (!file.isFile) return null
    return sequence {
      for (part in Json.decodeFromString<List<BodyPart>>(file.readText())) {
        yield("${part.path}\n")
        part.blob?.let {
          // A blob key that is not 64 hex characters throws IllegalArgumentException while the
          // sequence is being consumed, not when it is created.
          require(it.matches(BLOCK_ID))
          yield(File(blobs, it).readText())
        }
        if (part.truncated) yield("\n[truncated]")
        yield("\n\n")
      }
      val reply = File(bodyDir, "$id.reply")
      if (reply.isFile) {
        yield("response\n")
        yield(reply.readText())
      }
    }
  }

  internal fun writeReply(id: String, data: ByteArray) {
    disk.write(dir, File(bodyDir, "$id.reply"), data, "response")
  }

  /**
   * Returns up to limit characters starting at character offset across the joined parts; hasMore
   * is true only when text remains after the page. Example: parts "a\n" and "xyz" with offset 1
   * and limit 3 give "\n" then "xy", and since 2 < 3 the result is ("\nxy", true).
   */
  fun bodyPage(id: String, offset: Int = 0, limit: Int = 3_000): Page? {
    require(offset >= 0 && limit in 1..65_536)
    val parts = content(id) ?: return null
    var skip = offset
    val result = StringBuilder()
    parts.forEach { part ->
      if (skip >= part.length) {
        skip -= part.length
        return@forEach
      }
      // limit - result.length is the remaining budget; once the page is full it is 0, so the next
      // non-empty part returns hasMore true.
      val end = minOf(part.length, skip + limit - result.length)
      result.append(part, skip, end)
      skip = 0
      if (end < part.length) return Page(result.toString(), true)
    }
    return Page(result.toString(), false)
  }

  private fun spans(): List<Span> {
    // Child spans are ordered by their mika.sequence integer, and spans without it sort first; the
    // root is always placed ahead of them, and a missing root.pb makes this throw.
    val children =
      spanDir.listFiles().orEmpty()
        .filter { it.extension == "pb" }
        .map { Span.parseFrom(it.readBytes()) }
        .sortedBy { span ->
          span.attributesList.firstOrNull { it.key == "mika.sequence" }?.value?.intValue
        }
    return listOf(Span.parseFrom(root.readBytes())) + children
  }

  /**
   * Missing attributes become null, except status, which defaults to "partial", and captured,
   * which defaults to false.
   */
  fun rows(): List<TraceRow> {
    return spans().map { span ->
      val attributes = span.attributesList.associate { it.key to it.value }
      TraceRow(
        id = span.id(),
        name = span.name,
        step = attributes["mika.step.index"]?.intValue,
        attempt = attributes["mika.attempt"]?.intValue,
        status = attributes["mika.status"]?.stringValue ?: "partial",
        input = attributes["gen_ai.usage.input_tokens"]?.intValue,
        cached = attributes["gen_ai.usage.cache_read.input_tokens"]?.intValue,
        output = attributes["gen_ai.usage.output_tokens"]?.intValue,
        durationMs = TimeUnit.NANOSECONDS.toMillis(span.endTimeUnixNano - span.startTimeUnixNano),
        difference = attributes["mika.context.first_changed_block"]?.stringValue,
        contextChange = attributes["mika.context.change"]?.stringValue,
        captured = attributes["mika.request.captured"]?.boolValue ?: false,
        toolCallId = attributes["gen_ai.tool.call.id"]?.stringValue,
      )
    }
  }

  private fun exportSpans(): List<Span> {
    val spans = spans()
    val run = spans.first()
    // Traces without a format version predate explicit truncation attributes.
    val hasFormatVersion = run.attributesList.any { it.key == "mika.trace.format_version" }
    // Versioned traces that finished with a non-partial status are exported unchanged.
    if (hasFormatVersion && run.attribute("mika.status") != "partial") return spans
    // The linked set keeps reasons in first-seen order and drops duplicates.
    val reasons = linkedSetOf<String>()
    run.attribute("mika.trace.stop_reason")?.let(reasons::add)
    fun truncated(
      builder: Span.Builder,
      path: String,
      reason: String,
      timestamp: Long,
    ) {
      reasons += reason
      builder.addEvents(
        Span.Event.newBuilder()
          .setName("mika.trace.truncated")
          .setTimeUnixNano(timestamp)
          .addAttributes(textAttribute("mika.block.path", path))
          .addAttributes(textAttribute("mika.truncation.reason", reason)),
      )
    }
    val attempts =
      spans.drop(1).map { source ->
        if (!source.attributesList.any { it.key == "mika.attempt" }) return@map source
        val builder = source.toBuilder()
        val manifest = File(bodyDir, "${source.id()}.json")
        if (manifest.isFile) {
          try {
            Json.decodeFromString<List<BodyPart>>(manifest.readText())
          } catch (e: SerializationException) {
            // An unreadable manifest adds one manifest_unreadable event, and no part events are
            // added for that span.
            emptyList<BodyPart>().also { _ ->
              truncated(builder, "request_manifest", "manifest_unreadable", source.startTimeUnixNano)
            }
          } catch (e: IOException) {
            emptyList<BodyPart>().also { _ ->
              truncated(builder, "request_manifest", "manifest_unreadable", source.startTimeUnixNano)
            }
          }.forEach { part ->
            if (part.truncated) {
              truncated(
                builder,
                part.path,
                part.reason ?: if (part.blob == null) "run_body_limit" else "block_limit",
                source.startTimeUnixNano,
              )
            }
          }
        }
        // The stored reply-truncation attribute wins, and the reply-file footer is checked only
        // for traces without a format version.
        val reason = source.attribute("mika.trace.reply_truncation")
          ?: if (!hasFormatVersion) legacyReplyTruncation(source.id()) else null
        reason?.let { truncated(builder, "response", it, source.endTimeUnixNano) }
        builder.build()
      }
    if (run.attribute("mika.status") == "partial") {
      // Equal start and end times on the run span are read as a run that was never finalized.
      if (run.startTimeUnixNano == run.endTimeUnixNano) reasons += "not_finalized"
      if (!hasFormatVersion && run.attribute("mika.run.outcome") == "cancelled") reasons += "run_cancelled"
      // A partial run always exports at least one reason.
      if (reasons.isEmpty()) reasons += "unknown"
    }
    // Reaching here with a non-partial status means an unversioned trace, and any recorded reason,
    // whether a stop reason or a truncation, then forces the status to partial below.
    if (reasons.isEmpty()) return spans
    val array =
      ArrayValue.newBuilder()
        .addAllValues(reasons.map { AnyValue.newBuilder().setStringValue(it).build() })
    val updatedRun =
      run.toBuilder().addAttributes(
        KeyValue.newBuilder().setKey("mika.trace.partial_reasons")
          .setValue(AnyValue.newBuilder().setArrayValue(array)),
      )
    if (run.attribute("mika.status") != "partial") {
      val index = run.attributesList.indexOfFirst { it.key == "mika.status" }
      // Setting the attribute at its existing index keeps a single mika.status entry.
      if (index < 0) updatedRun.addAttributes(textAttribute("mika.status", "partial"))
      else updatedRun.setAttributes(index, textAttribute("mika.status", "partial"))
    }
    return listOf(updatedRun.build()) + attempts
  }

  fun save(output: OutputStream, includeBody: Boolean) {
    disk.read(dir) {
      val spans = exportSpans()
      val scope =
      ScopeSpans.newBuilder()
        .setScope(InstrumentationScope.newBuilder().setName("mika.harness"))
        .addAllSpans(spans)
      val payload =
      ExportTraceServiceRequest.newBuilder()
        .addResourceSpans(ResourceSpans.newBuilder().setResource(Resource.newBuilder().addAttributes(KeyValue.newBuilder().setKey("service.name").setValue(AnyValue.newBuilder().setStringValue("Mika")))).addScopeSpans(scope))
        .build()
        .toByteArray()
      // Without bodies the output is the bare serialized request; with bodies it is a zip holding
      // trace.pb and requests/<id>.txt for each span that has a manifest.
      if (!includeBody) {
        output.write(payload)
        return@read
      }
      ZipOutputStream(output).use { archive ->
        archive.putNextEntry(ZipEntry("trace.pb"))
        archive.write(payload)
        archive.closeEntry()
        spans.forEach { span ->
          val id = span.id()
          content(id)?.let { parts ->
            archive.putNextEntry(ZipEntry("requests/$id.txt"))
            // Each part is written as UTF-8, the default charset of String.toByteArray.
            parts.forEach { part -> archive.write(part.toByteArray()) }
            archive.closeEntry()
          }
        }
      }
    }
  }

  /**
   * A page of request text and whether more text follows it.
   */
  data class Page(val text: String, val hasMore: Boolean)

  // Older traces only mark a truncated reply by the marker at the end of the reply file.
  private fun legacyReplyTruncation(spanId: String): String? {
    val file = File(bodyDir, "$spanId.reply")
    if (!file.isFile) return null
    val marker = "\n[truncated]".toByteArray(Charsets.UTF_8)
    return RandomAccessFile(file, "r").use { stored ->
      val length = minOf(stored.length(), marker.size.toLong()).toInt()
      stored.seek(stored.length() - length)
      val footer = ByteArray(length).also(stored::readFully)
      when {
        footer.contentEquals(marker) -> "block_limit"
        stored.length() == length.toLong() && footer.decodeToString() == "[truncated]" -> "run_body_limit"
        else -> null
      }
    }
  }

  companion object {
    private fun textAttribute(key: String, value: String): KeyValue = KeyValue.newBuilder().setKey(key).setValue(AnyValue.newBuilder().setStringValue(value)).build()

    private fun Span.attribute(key: String): String? = attributesList.firstOrNull { it.key == key }?.value?.stringValue

    private val SPAN_ID = Regex("[a-f0-9]{16}")
    private val BLOCK_ID = Regex("[a-f0-9]{64}")
    /**
     * The span id bytes in lowercase hex; an 8-byte id gives the 16 characters that SPAN_ID
     * accepts.
     */
    private fun Span.id() = spanId.toByteArray().toByteString().hex()
  }
}
