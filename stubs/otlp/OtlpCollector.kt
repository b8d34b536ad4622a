package com.pelberio.mika.stubs.otlp

import com.sun.net.httpserver.HttpServer
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse
import io.opentelemetry.proto.trace.v1.Span
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for an OTLP/HTTP trace collector, the outside server the app's trace upload
 * (record/OtlpSender.kt) sends to. A JVM server compiled with the tests, on the loopback address
 * with a free port: POST [endpoint] with an `application/x-protobuf` ExportTraceServiceRequest is
 * decoded with opentelemetry-proto, its spans are kept in [spans], and the reply is an empty
 * ExportTraceServiceResponse (all accepted). Another content type gets 415, a body that does not
 * decode 400. Give the app's endpoint field `http://127.0.0.1:<port>/v1/traces`.
 */
class OtlpCollector : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The spans of every request received, in order. */
    val spans = CopyOnWriteArrayList<Span>()

    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/v1/traces"

    init {
        server.createContext("/v1/traces") { ex ->
            try {
                val request = runCatching { ExportTraceServiceRequest.parseFrom(ex.requestBody.readBytes()) }.getOrNull()
                when {
                    ex.requestMethod != "POST" -> ex.sendResponseHeaders(405, -1)
                    ex.requestHeaders.getFirst("Content-Type") != "application/x-protobuf" -> ex.sendResponseHeaders(415, -1)
                    request == null -> ex.sendResponseHeaders(400, -1)
                    else -> {
                        request.resourceSpansList.flatMap { it.scopeSpansList }.flatMapTo(spans) { it.spansList }
                        val body = ExportTraceServiceResponse.getDefaultInstance().toByteArray()
                        ex.responseHeaders.set("Content-Type", "application/x-protobuf")
                        ex.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                        ex.responseBody.write(body)
                    }
                }
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
