package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.ToolDispatcher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonPrimitive

/**
 * One agent run: asks [model] for the next step, runs the tool calls it makes through [tools],
 * feeds the results back, and stops on an answer without tool calls, a tool outcome that ends
 * the run ([StopRules]), or the step limit of the spec.
 */
class AgentLoop(
    private val model: ChatModel,
    private val tools: ToolDispatcher,
    private val system: String = Prompts.system(),
) {
    @Volatile private var body: Deferred<TaskState>? = null
    @Volatile private var cancelled = false

    suspend fun run(spec: RunSpec, inbox: RunInbox): TaskState = coroutineScope {
        val running = async { steps(spec, inbox) }
        body = running
        if (cancelled) running.cancel()
        try {
            running.await()
        } catch (e: CancellationException) {
            // Only a cancel() of this run ends it as Cancelled; the caller's own cancellation goes on.
            if (cancelled && running.isCancelled) TaskState.Cancelled else throw e
        }
    }

    /** Stops the run; [run] then returns [TaskState.Cancelled]. */
    fun cancel() {
        cancelled = true
        body?.cancel()
    }

    private suspend fun steps(spec: RunSpec, inbox: RunInbox): TaskState {
        val history = mutableListOf(Message(Role.User, listOf(Part.Text(spec.goal)), Author.User))
        for (step in 1..spec.maxSteps) {
            // Steers sent while the last step ran reach the model before its next reply.
            inbox.drain().forEach { history += Message(Role.User, listOf(Part.Text(it)), Author.User) }
            val reply = try {
                model.complete(system, history, tools.specs())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return StopRules.modelFailed(e)
            }
            history += Message(Role.Assistant, reply.parts, Author.Mika)
            val calls = reply.parts.filterIsInstance<Part.ToolCall>()
            if (calls.isEmpty()) {
                val answer = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }.trim()
                return if (answer.isEmpty()) StopRules.noAnswer() else TaskState.Succeeded(answer)
            }
            for (call in calls) {
                val exec = tools.execute(call)
                history += Message(
                    Role.Tool,
                    listOf(Part.ToolResult(call.id, exec.content.toString(), exec.content["ok"] == JsonPrimitive(false))),
                    Author.Mika,
                )
                when (val outcome = exec.outcome) {
                    null -> {}
                    is Outcome.Takeover -> return TaskState.WaitingTakeover(
                        outcome.reason, outcome.message, outcome.item, outcome.amount, outcome.address)
                    is Outcome.Confirm -> return TaskState.WaitingConfirmation(outcome.request)
                    is Outcome.Failure -> StopRules.afterAction(outcome, null)?.let { return it }
                }
            }
        }
        return StopRules.stepLimit(spec.maxSteps)
    }
}
