package com.pelberio.mika.core.trace

import com.google.protobuf.ByteString
import io.opentelemetry.proto.common.v1.AnyValue
import io.opentelemetry.proto.common.v1.KeyValue
import io.opentelemetry.proto.trace.v1.Span
import io.opentelemetry.proto.trace.v1.Status
import java.security.SecureRandom

/** A span being recorded: attributes are set until [snapshot] writes it as an OTLP [Span]. */
internal class LocalSpan(
  val traceId: ByteString,
  private val name: String,
  parent: LocalSpan? = null,
  private val kind: Span.SpanKind = Span.SpanKind.SPAN_KIND_INTERNAL,
  val step: Long? = null,
  private val start: Long,
) {
  private val spanId = randomId(8)
  private val parentId = parent?.spanId ?: ByteString.EMPTY
  private val attributes = LinkedHashMap<String, AnyValue>()
  private var failed = false

  /** The span id as 16 lowercase hex characters, the name of its files in the archive. */
  val id: String = spanId.toByteArray().joinToString("") { "%02x".format(it) }

  fun setAttribute(key: String, value: String) = put(key, AnyValue.newBuilder().setStringValue(value))
  fun setAttribute(key: String, value: Long) = put(key, AnyValue.newBuilder().setIntValue(value))
  fun setAttribute(key: String, value: Boolean) = put(key, AnyValue.newBuilder().setBoolValue(value))

  private fun put(key: String, value: AnyValue.Builder): LocalSpan = apply { attributes[key] = value.build() }

  fun error() {
    failed = true
  }

  /** The span as stored; without [end] it ends where it started (still open). */
  fun snapshot(end: Long? = null): Span = Span.newBuilder()
    .setTraceId(traceId)
    .setSpanId(spanId)
    .setParentSpanId(parentId)
    .setName(name)
    .setKind(kind)
    .setStartTimeUnixNano(start)
    .setEndTimeUnixNano(end ?: start)
    .addAllAttributes(attributes.map { (k, v) -> KeyValue.newBuilder().setKey(k).setValue(v).build() })
    .apply { if (failed) setStatus(Status.newBuilder().setCode(Status.StatusCode.STATUS_CODE_ERROR)) }
    .build()

  companion object {
    private val random = SecureRandom()

    fun randomId(bytes: Int): ByteString = ByteString.copyFrom(ByteArray(bytes).also(random::nextBytes))
  }
}
