/*
 * Publishes remote task operations as MCP tools and runs them against a RemoteTaskService. A fixed
 * list of seven task tools, followed by any tools from McpDeviceTools, feeds both definitions(),
 * which renders names, schemas and hint annotations, and call(), which dispatches by name. call()
 * parses the JSON arguments with small typed readers and turns each service result into a JSON
 * object. RemoteTaskError is rewritten into a ToolError with a user-facing message, and bad
 * argument types raise ToolError directly.
 */
package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.remote.RemoteStatus
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError
import com.pelberio.mika.core.remote.RemoteTaskService
import com.pelberio.mika.core.remote.RemoteTasks
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Mika's MCP tools for handing tasks to the on-phone agent and following them.
 *
 * Tools from [device], when given, are appended to the task tools and dispatched
 * to [McpDeviceTools].
 */
class McpTaskTools(
    private val service: RemoteTaskService,
    device: DeviceAccess? = null,
) {
    /** Builds the task service over [tasks], polling every [pollMs] milliseconds. */
    constructor(tasks: RemoteTasks, pollMs: Long = 250L, device: DeviceAccess? = null) : this(
        RemoteTaskService(tasks, pollMs),
        device,
    )

    /**
     * This must stay above tools. Property initializers run in declaration order and tools reads
     * this value, so declaring it later would leave it null at that point and silently drop every
     * device tool.
     */
    private val deviceTools: McpDeviceTools? = device?.let { McpDeviceTools(it) }

    /**
     * readOnly decides all three annotation hints in definitions(); schema is sent unchanged as
     * inputSchema.
     */
    data class Tool(val name: String, val description: String, val schema: JsonObject, val readOnly: Boolean)

    /**
     * Task tools come first, so if a device tool shared a task tool's name, call() would match the
     * task branch and never reach the device tool.
     */
    val tools: List<Tool> = listOf(
        Tool(
            RUN,
            "Hand Mika a task to do on the Android phone. Mika runs its own agent on the phone (apps, web, files) and records the task in a conversation the user can see in the app. Returns a task_id right away; follow it with mika_wait_task. Payments and confirmations are never approved over MCP.",
            schema(listOf("goal")) {
                putJsonObject("goal") { put("type", "string"); put("description", "What to get done, in plain words, as you would tell a person.") }
                /**
                 * When this key is present, call() passes it as the third argument of
                 * service.start; an absent key passes null.
                 */
                putJsonObject("request_id") {
                    put("type", "string"); put("format", "uuid")
                    put("description", "Choose a lowercase UUID before submitting. It is also the task_id for status after a lost reply. Reuse only for the same request.")
                }
                putJsonObject("conversation") {
                    put("type", "string")
                    put("description", "Optional: continue a conversation returned by an earlier task so Mika keeps its context.")
                }
            },
            readOnly = false,
        ),
        Tool(
            STATUS,
            "Current state of a task: status, latest progress note, the question it is waiting on, or the final answer.",
            schema(listOf("task_id")) { taskIdProp() },
            readOnly = true,
        ),
        Tool(
            WAIT,
            "Wait until the task's status changes or it finishes, up to timeout_s seconds (default 30, at most 50), then return its state. Call again to keep waiting.",
            schema(listOf("task_id")) {
                taskIdProp()
                // The minimum and maximum here are only advertised: call() hands the parsed
                // timeout to service.wait unchanged, and uses DEFAULT_WAIT_S only when the key is
                // absent or null.
                putJsonObject("timeout_s") { put("type", "integer"); put("minimum", 1); put("maximum", MAX_WAIT_S); put("description", "Longest wait in seconds.") }
            },
            readOnly = true,
        ),
        Tool(
            ANSWER,
            "Answer the question Mika asked in this task (status waiting_for_answer). Cannot approve payments, confirmations or steps handed to the user; those stay on the phone.",
            schema(listOf("task_id", "text")) {
                taskIdProp()
                putJsonObject("text") { put("type", "string"); put("description", "The answer.") }
            },
            readOnly = false,
        ),
        Tool(
            STEER,
            "Add instructions to a running remote task, keeping its task_id and context. Accepted means queued, not executed; check steers in mika_task_status for the message_id. Does not answer questions, approve payments, resume paused tasks, or start a new task.",
            schema(listOf("task_id", "text")) {
                taskIdProp()
                // MAX_GOAL is reused as the length cap for steer text.
                putJsonObject("text") { put("type", "string"); put("minLength", 1); put("maxLength", MAX_GOAL) }
            },
            readOnly = false,
        ),
        Tool(
            CANCEL,
            "Stop a remote task.",
            schema(listOf("task_id")) { taskIdProp() },
            readOnly = false,
        ),
        Tool(
            LIST,
            "Recent remote tasks, newest first.",
            schema(emptyList()) {
                // An absent or null limit falls back to DEFAULT_LIST in call().
                putJsonObject("limit") { put("type", "integer"); put("minimum", 1); put("maximum", MAX_LIST); put("description", "How many (default 10).") }
            },
            readOnly = true,
        ),
    ) + (deviceTools?.tools ?: emptyList())

    /**
     * Device tools get the same rules. destructiveHint is written only for tools that are not
     * read-only, and is true for all of them except ANSWER; openWorldHint is true only for RUN and
     * STEER. For example, mika_cancel_task gets readOnlyHint false, destructiveHint true and
     * openWorldHint false.
     */
    fun definitions(): JsonArray = buildJsonArray {
        for (t in tools) add(buildJsonObject {
            put("name", t.name)
            put("description", t.description)
            put("inputSchema", t.schema)
            putJsonObject("annotations") {
                put("readOnlyHint", t.readOnly)
                if (!t.readOnly) put("destructiveHint", t.name != ANSWER)
                put("openWorldHint", t.name == RUN || t.name == STEER)
            }
        })
    }

    /**
     * Checks the combined list, so device tool names count as well.
     */
    fun has(name: String): Boolean = tools.any { it.name == name }

    /**
     * Only RemoteTaskError is translated. A ToolError thrown by the argument readers, and any
     * other exception from the service or device tools, propagates as it is.
     */
    suspend fun call(name: String, args: JsonObject): JsonObject = try {
        when (name) {
            // A request_id key that is present but null is passed on as "".
            RUN -> describe(service.start(string(args, "goal").orEmpty(), optString(args, "conversation"), if (args.containsKey("request_id")) string(args, "request_id").orEmpty() else null))
            // Each entry is a short summary built here, not the fuller describe() output used by
            // STATUS and WAIT.
            LIST -> buildJsonObject {
                putJsonArray("tasks") {
                    for (t in service.list(optInt(args, "limit") ?: DEFAULT_LIST)) add(buildJsonObject {
                        put("task_id", t.id); put("status", RemoteStatus.of(t.state))
                        put("goal", t.goal); put("conversation", t.conversation); put("started_at_ms", t.createdAtMs)
                    })
                }
            }
            STATUS -> describe(service.get(taskId(args)))
            // describe(d.task) is copied first and changed is put last, so the changed flag wins
            // over any key of the same name.
            WAIT -> service.wait(taskId(args), optInt(args, "timeout_s") ?: DEFAULT_WAIT_S).let { d ->
                buildJsonObject { describe(d.task).forEach { (k, v) -> put(k, v) }; put("changed", d.changed) }
            }
            // cancelled reports whether the service accepted the cancel; status is included only
            // when the outcome carries one.
            CANCEL -> service.cancel(taskId(args)).let { o ->
                buildJsonObject { put("task_id", o.taskId); put("cancelled", o.accepted); o.status?.let { put("status", it) } }
            }
            // accepted is always true because service.answer either returns the task id or throws.
            // A missing text is sent on as an empty string.
            ANSWER -> buildJsonObject { put("task_id", service.answer(taskId(args), string(args, "text").orEmpty())); put("accepted", true) }
            // As with answer, a failed steer surfaces as an exception, so reaching this point
            // means it was queued.
            STEER -> service.steer(taskId(args), string(args, "text").orEmpty()).let { r ->
                buildJsonObject { put("task_id", r.taskId); put("message_id", r.messageId); put("accepted", true) }
            }
            else -> if (deviceTools != null && deviceTools.tools.any { it.name == name }) {
                // deviceTools is a val, so the null check above lets it be used here without a
                // cast.
                deviceTools.call(name, args)
            } else {
                throw ToolError("Unknown tool: $name")
            }
        }
    } catch (e: RemoteTaskError) {
        // A General error with a null message becomes an empty ToolError message.
        throw ToolError(
            when (e) {
                is RemoteTaskError.NoSuchTask -> "No MCP task with id ${e.id}"
                is RemoteTaskError.BadConversation -> "conversation must be one returned by an earlier MCP task (looks like mcp-<uuid>)"
                is RemoteTaskError.NeedsPhone -> ON_PHONE_NOTE
                is RemoteTaskError.QuestionClosed -> "The question is no longer open; check mika_task_status."
                is RemoteTaskError.General -> e.message ?: ""
            }
        )
    }

    /**
     * A missing or null task_id becomes an empty string, and the service decides how to treat it.
     */
    private fun taskId(args: JsonObject): String = string(args, "task_id").orEmpty()

    /**
     * Starts from RemoteStatus.describe(task) and adds a note only for the two states where the
     * caller's next step differs.
     */
    private fun describe(task: RemoteTask): JsonObject = buildJsonObject {
        RemoteStatus.describe(task).forEach { (k, v) -> put(k, v) }
        when (RemoteStatus.of(task.state)) {
            "waiting_for_answer" -> put("note", "Mika is asking a question. Reply with mika_answer; the user can also answer on the phone.")
            "waiting_on_phone" -> put("note", ON_PHONE_NOTE)
        }
    }

    /**
     * An absent key or JSON null reads as null. Numbers, booleans, arrays and objects are
     * rejected, so {"goal": 5} throws "goal must be a string".
     */
    private fun string(args: JsonObject, key: String): String? = when (val v = args[key]) {
        null, is JsonNull -> null
        is JsonPrimitive -> if (v.isString) v.content else throw ToolError("$key must be a string")
        else -> throw ToolError("$key must be a string")
    }

    private fun optString(args: JsonObject, key: String): String? = string(args, key)

    /**
     * Accepts only unquoted JSON numbers. 30 and 30.0 both give 30, while 2.5, 1e12, true and "30"
     * all throw. Whole doubles are allowed only within ±1e9, which keeps toInt() from clamping.
     */
    private fun optInt(args: JsonObject, key: String): Int? = when (val v = args[key]) {
        null, is JsonNull -> null
        is JsonPrimitive -> if (!v.isString) v.intOrNull
            ?: v.contentOrNull?.toDoubleOrNull()?.takeIf { it % 1.0 == 0.0 && it in -1e9..1e9 }?.toInt()
            ?: throw ToolError("$key must be an integer") else throw ToolError("$key must be an integer")
        else -> throw ToolError("$key must be an integer")
    }

    /**
     * The message is the text the MCP client sees.
     */
    class ToolError(message: String) : Exception(message)

    companion object {
        const val RUN = "mika_run_task"
        const val STATUS = "mika_task_status"
        const val WAIT = "mika_wait_task"
        const val ANSWER = "mika_answer"
        const val STEER = "mika_steer_task"
        const val CANCEL = "mika_cancel_task"
        const val LIST = "mika_list_tasks"

        /**
         * The wait cap appears only in the WAIT schema; DEFAULT_WAIT_S is the value call() falls
         * back to.
         */
        const val MAX_WAIT_S = 50
        const val DEFAULT_WAIT_S = 30
        const val DEFAULT_LIST = 10
        const val MAX_LIST = 50
        const val MAX_ANSWER = 2000
        const val MAX_GOAL = 4000
        /**
         * Shared by the NeedsPhone error and the waiting_on_phone note, so both paths tell the
         * caller the same thing.
         */
        private const val ON_PHONE_NOTE =
            "This step needs the user on the phone and cannot be answered over MCP. Mika has shown its usual notification there; keep waiting with mika_wait_task or cancel the task."

        /**
         * Both helpers forward to RemoteTaskService, so conversation ids are checked and made in
         * one place.
         */
        fun isConversation(id: String): Boolean = RemoteTaskService.isConversation(id)
        fun newConversation(): String = RemoteTaskService.newConversation()

        /**
         * Every tool schema is a closed object with the given required keys. additionalProperties
         * false is only declared here; call() itself ignores extra keys.
         */
        private fun schema(required: List<String>, props: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties", props)
            putJsonArray("required") { required.forEach(::add) }
            put("additionalProperties", false)
        }

        /**
         * Shared by STATUS, WAIT, ANSWER, STEER and CANCEL, so task_id is described the same way
         * everywhere.
         */
        private fun JsonObjectBuilder.taskIdProp() {
            putJsonObject("task_id") { put("type", "string"); put("description", "The task_id returned by mika_run_task.") }
        }
    }
}
