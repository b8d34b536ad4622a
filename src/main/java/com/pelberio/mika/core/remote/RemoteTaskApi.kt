/*
 * Serves a versioned JSON HTTP API by turning requests into calls on RemoteTaskService and, when
 * one is supplied, DeviceAccess. handle checks the Accept header, hands off to route, and turns
 * thrown ApiError and RemoteTaskError values into one error envelope. route picks a branch by path
 * and then by method. The helpers body, string, integer and query validate input and throw through
 * invalid or wrongMethod, so every rejection leaves through handle's catch blocks. Suspending
 * service calls are run with runBlocking, which blocks the calling thread.
 */
package com.pelberio.mika.core.remote

import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.device.toJson
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlin.text.Charsets
import kotlin.text.Regex

/** Versioned JSON API over the remote task service and, optionally, the device state. */
class RemoteTaskApi(
    private val service: RemoteTaskService,
    private val serverVersion: String,
    private val device: DeviceAccess? = null,
) {
    fun handle(req: HttpRequest): HttpResponse = try {
        // A missing Accept header skips this check, and the test is a plain substring match, so
        // "application/json;q=0.5" passes.
        req.header("accept")?.lowercase()?.let {
            if ("application/json" !in it && "*/*" !in it && "application/*" !in it) {
                throw ApiError(406, "not_acceptable", "Accept must include application/json")
            }
        }
        route(req)
    } catch (e: ApiError) {
        error(e.status, e.code, e.message.orEmpty(), e.headers)
    } catch (e: RemoteTaskError) {
        // The when has no else branch, so each RemoteTaskError.Code is mapped to a status, and its
        // lowercased name becomes the error code, for example CONFLICT gives 409 "conflict".
        val status = when (e.code) {
            RemoteTaskError.Code.INVALID_ARGUMENT -> 400
            RemoteTaskError.Code.NOT_FOUND -> 404
            RemoteTaskError.Code.GONE -> 410
            RemoteTaskError.Code.CONFLICT -> 409
            RemoteTaskError.Code.UNAVAILABLE -> 503
        }
        error(status, e.code.name.lowercase(), e.message.orEmpty())
    }

    private fun route(req: HttpRequest): HttpResponse {
        val query = query(req)
        // This check runs before any path matching, so a query string on any path other than the
        // task list gives 400, even on an unknown path that would otherwise give 404.
        if (req.path != "$ROOT/tasks" && query.isNotEmpty()) {
            invalid("This endpoint accepts no query parameters")
        }
        if (req.path == ROOT) {
            method(req, "GET")
            return ok(buildJsonObject {
                put("api_version", 1)
                put("server_version", serverVersion)
                put("capabilities", buildJsonArray {
                    add("tasks"); add("task_steer"); add("task_recovery")
                    // device_state is advertised only when a DeviceAccess was passed in, which
                    // matches the 503 from the device endpoint below.
                    if (device != null) add("device_state")
                })
                put("limits", buildJsonObject {
                    put("max_wait_s", 50)
                    put("max_goal", 4000)
                    put("max_answer", 2000)
                    put("max_steer", 4000)
                })
            })
        }
        if (req.path == "$ROOT/device") {
            method(req, "GET")
            val d = device ?: throw ApiError(503, "device_unavailable", "Device state is unavailable")
            return ok(runBlocking { d.state().toJson() })
        }
        if (req.path == "$ROOT/tasks") return when (req.method) {
            "GET" -> {
                query.keys.forEach { if (it != "limit") invalid("Only limit is supported") }
                // With no limit the value is 10, and "limit=abc" gives 400. A valid integer goes
                // to service.list without any range check here.
                val limit = query["limit"]?.toIntOrNull() ?: if (query.containsKey("limit")) invalid("limit must be an integer") else 10
                ok(buildJsonObject {
                    put("tasks", buildJsonArray { service.list(limit).forEach { add(RemoteStatus.describe(it)) } })
                })
            }
            "POST" -> {
                if (query.isNotEmpty()) invalid("Task submission accepts no query parameters")
                val b = body(req, setOf("goal", "conversation", "request_id"))
                // A missing request_id becomes null, but an explicit JSON null becomes "", because
                // string returns null for both cases.
                val requestId = if (b.containsKey("request_id")) string(b, "request_id") ?: "" else null
                // A missing goal is sent as "", so the service decides whether an empty goal is
                // accepted.
                val task = service.start(string(b, "goal") ?: "", string(b, "conversation"), requestId)
                ok(RemoteStatus.describe(task), 201)
            }
            else -> wrongMethod("GET, POST")
        }
        if (!req.path.startsWith("$ROOT/tasks/")) throw ApiError(404, "not_found", "No such endpoint")
        // For example, ".../tasks/<id>/wait" splits into [id, "wait"]. A trailing slash yields
        // [id, ""], which falls through to the 404 branch.
        val parts = req.path.removePrefix("$ROOT/tasks/").split('/')
        // ID accepts only lowercase hex in the 8-4-4-4-12 layout, so an uppercase id gets 404.
        if (parts.size !in 1..2 || !ID.matches(parts[0])) {
            throw ApiError(404, "not_found", "No such endpoint")
        }
        val id = parts[0]
        if (parts.size == 1) return ok(method(req, "GET").let { RemoteStatus.describe(service.get(id)) })
        return when (parts[1]) {
            "answer" -> { method(req, "POST"); val b = body(req, setOf("text")); ok(buildJsonObject {
                put("task_id", service.answer(id, string(b, "text") ?: ""))
                put("accepted", true)
            }) }
            "cancel" -> {
                // Cancel still needs a JSON Content-Type and an object body, and with no allowed
                // fields that body must be {}.
                method(req, "POST"); body(req, emptySet())
                val c = service.cancel(id)
                ok(buildJsonObject {
                    put("task_id", c.taskId)
                    put("accepted", c.accepted)
                    c.status?.let { put("status", it) }
                }, if (c.accepted) 202 else 200)
            }
            "steer" -> {
                method(req, "POST"); val b = body(req, setOf("text"))
                val s = service.steer(id, string(b, "text") ?: "")
                ok(buildJsonObject { put("task_id", s.taskId); put("message_id", s.messageId); put("accepted", true) }, 202)
            }
            "wait" -> {
                method(req, "POST"); val b = body(req, setOf("timeout_s"))
                // If timeout_s is absent it becomes 30. Any other integer goes to service.wait as
                // given.
                val wait = runBlocking { service.wait(id, integer(b, "timeout_s") ?: 30) }
                ok(buildJsonObject {
                    // The task description is copied first, so the changed flag written after it
                    // replaces any "changed" key the description might hold.
                    RemoteStatus.describe(wait.task).forEach { (k, v) -> put(k, v) }
                    put("changed", wait.changed)
                })
            }
            else -> throw ApiError(404, "not_found", "No such endpoint")
        }
    }

    private fun body(req: HttpRequest, allowed: Set<String>): JsonObject {
        // Parameters such as "; charset=..." are removed, but the body is still always decoded as
        // UTF-8.
        val type = req.header("content-type")?.substringBefore(';')?.trim()?.lowercase()
        if (type != "application/json") throw ApiError(415, "unsupported_media_type", "Content-Type must be application/json")
        // A parse failure and valid JSON that is not an object both end in the same 400.
        val obj = runCatching { Json.parseToJsonElement(req.body.toString(Charsets.UTF_8)) as? JsonObject }
            .getOrNull() ?: invalid("Body must be a JSON object")
        if (obj.keys.any { it !in allowed }) invalid("Unsupported request fields")
        return obj
    }

    private fun string(body: JsonObject, key: String): String? {
        val value = body[key]
        if (value == null || value is JsonNull) return null
        val prim = value as? JsonPrimitive ?: invalid("$key must be a string")
        // Numbers and booleans are rejected, so {"text": 5} gives 400 instead of being turned into
        // a string.
        if (!prim.isString) invalid("$key must be a string")
        return prim.content
    }

    private fun integer(body: JsonObject, key: String): Int? {
        val value = body[key]
        if (value == null || value is JsonNull) return null
        val prim = value as? JsonPrimitive ?: invalid("$key must be an integer")
        // A quoted "30" is rejected. A fraction, or a value outside Int range, makes intOrNull
        // null and also gives 400.
        if (prim.isString) invalid("$key must be an integer")
        return prim.intOrNull ?: invalid("$key must be an integer")
    }

    private fun query(req: HttpRequest): Map<String, String> {
        if (req.query.isEmpty()) return emptyMap()
        // "a=1&b" fails because b has no "=". "a=" gives an empty value. URLDecoder turns "+" into
        // a space, and a bad "%" escape throws IllegalArgumentException.
        val pairs = req.query.split('&').map { item ->
            val pair = item.split('=', limit = 2)
            if (pair.size != 2) invalid("Malformed query")
            try {
                URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair[1], "UTF-8")
            } catch (e: IllegalArgumentException) {
                invalid("Malformed query")
            }
        }
        // Duplicates are found after decoding, so "a=1&%61=2" counts as a duplicate.
        if (pairs.map { it.first }.distinct().size != pairs.size) invalid("Duplicate query parameter")
        return pairs.toMap()
    }

    private fun method(req: HttpRequest, expected: String) { if (req.method != expected) wrongMethod(expected) }
    /**
     * The Allow header lists the methods this path accepts, for example "GET, POST" on the task
     * list.
     */
    private fun wrongMethod(allow: String): Nothing = throw ApiError(405, "method_not_allowed", "Method not allowed", mapOf("Allow" to allow))
    private fun invalid(message: String): Nothing = throw ApiError(400, "invalid_argument", message)

    private fun ok(body: JsonObject, status: Int = 200) =
        HttpResponse.json(status, body.toString())

    /**
     * Carries the HTTP status, the error code and any extra response headers to handle's catch
     * block.
     */
    private class ApiError(val status: Int, val code: String, message: String, val headers: Map<String, String> = emptyMap()) : Exception(message)

    companion object {
        const val ROOT = "/api/v1"
        private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        // Every error uses the shape {"error":{"code":..,"message":..}}, and because this is
        // public, other callers can produce the same shape.
        fun error(status: Int, code: String, message: String, headers: Map<String, String> = emptyMap()) =
            HttpResponse.json(status, buildJsonObject {
                put("error", buildJsonObject { put("code", code); put("message", message) })
            }.toString(), headers)
    }
}
