/*
 * Replays a remembered route for a task when the route matcher picks one, then hands control back
 * to step-by-step execution. [run] picks a route on the IO dispatcher and drives a Replayer. The
 * Replayer's sink forwards events and moves the (k/N) progress board. [run] then saves the route
 * and its outcome in [replayed], updates the route's miss count in the store, and appends a
 * summary, a tool call/result pair holding the current element tree, and a screenshot to the
 * history. [noteResult] reads [replayed], so it counts only the latest [run] until [reset] clears
 * it. Every store write goes through [update], which ignores failures other than cancellation.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.action.ActionExecutor
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.observation.tag
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.replay.ReplayOutcome
import com.pelberio.mika.core.replay.Replayer
import com.pelberio.mika.core.replay.Route
import com.pelberio.mika.core.replay.RouteMatcher
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.Verb
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

/**
 * 命中 routes 时按以往的做法重放，并记下每条 Route 的使用账。
 */
internal class RouteReplay(
    private val routes: RouteMatcher,
    private val tools: ToolDispatcher,
    private val gate: suspend () -> Unit,
    private val show: (TaskState.Running) -> Unit,
    private val emit: (RunEvent) -> Unit,
    private val clock: () -> Long,
) {
    /** 最近一次 [run] 重放的是哪条 Route 与它的走向；[noteResult] 记成败用。 */
    private var replayed: Pair<Route, ReplayOutcome>? = null

    /** 清空旧引用，避免 [noteResult] 按上次的重放记成败。 */
    fun reset() {
        replayed = null
    }

    /** 列出界面元素的工具名，交棒时用它取当前界面树。 */
    private val dumpTool: String
        get() = tools.index.nameOf(Verb.ListElements, tools.surface)!!

    /**
     * 尝试命中 routes 并重放。命中后把进度说明、当前界面树与截图接进 [history]，交给逐步执行接管。
     *
     * @param task 要执行的任务
     * @param history 对话历史，交棒消息追加在此
     * @param executor 本次任务的放键执行器
     * @param ctx 提示组装材料
     * @param track 步骤计时，交棒后标记恢复
     * @return 交棒时取到的界面位置（取不到为 `null`）；未命中返回 `null`
     */
    suspend fun run(
        task: String,
        history: MutableList<Message>,
        executor: ActionExecutor,
        ctx: ContextBuilder,
        track: StepTrack,
    ): Place? {
        // 选路出错按未命中处理
        val choice = try {
            withContext(Dispatchers.IO) { routes.choose(task) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not turned into a quiet
            // "no match".
            throw e
        } catch (e: Exception) {
            null
        }
        val chosen = choice ?: return null
        val total = chosen.route.steps.size
        // 可变进度态：每匹配一步就推进面板上的 (k/N)。
        var board = TaskState.Running(0, stage = REPLAY_NOTE, replay = RunProgress.Replay(1, total))
        show(board)
        val replayer = Replayer(tools, executor, gate, sink = object : RunSink {
            override fun event(event: RunEvent) {
                emit(event)
                // Only a matched step that is not the last one moves the board. With total 5, a
                // matched event for step 2 shows 3/5. A matched step 5 changes nothing, so the
                // board stays at 5/5.
                if (event is RunEvent.Replay && event.matched && event.step < event.total) {
                    board = board.copy(replay = RunProgress.Replay(event.step + 1, event.total))
                    show(board)
                }
            }
            // Screenshots sent by the replay are dropped here.
            override fun media(mediaId: Int, png: ByteArray) {}
        }, clock = clock)
        val outcome = replayer.run(chosen)
        // This is set before the store update, so [noteResult] still sees this replay even if the
        // write below fails.
        replayed = chosen.route to outcome
        // 走歪：同一步连续走歪则累计，达到上限即停用该 route；其余结局只刷新时间。
        update(chosen.route.id) { entry ->
            when (outcome) {
                is ReplayOutcome.Diverged -> {
                    // Misses count as consecutive only when the replay diverges at the same done
                    // count. Example: missStep 3 with one miss, then another divergence at done=3,
                    // gives 2. That reaches ROUTE_MISSES_TO_DISABLE, so the route is disabled. A
                    // divergence at done=4 resets the count to 1. A route that is already disabled
                    // stays disabled.
                    val same = entry.missStep == outcome.done
                    val miss = if (same) entry.consecutiveMisses + 1 else 1
                    entry.copy(
                        consecutiveMisses = miss,
                        missStep = outcome.done,
                        disabled = entry.disabled || miss >= ROUTE_MISSES_TO_DISABLE,
                        updatedAt = clock(),
                    )
                }
                else -> entry.copy(updatedAt = clock())
            }
        }
        val steps = chosen.route.steps
        // Lists only the finished steps, numbered from 1. When done is 0 the text is empty, and
        // the progress templates put in replay.no_steps.
        val stepsText = steps.take(outcome.done)
            .mapIndexed { i, s -> "${i + 1}. ${Replayer.describe(s, chosen.slots)}" }
            .joinToString("\n")
        val head = when (outcome) {
            is ReplayOutcome.Completed ->
                Feedback.format("replay.completed", "total" to steps.size, "steps" to stepsText)
            is ReplayOutcome.Diverged -> {
                val errText = outcome.error?.let { Feedback.format("replay.error_code", "code" to it) } ?: ""
                // The step named is done+1, the one that diverged; executed chooses which template
                // describes it.
                val next = if (outcome.executed) {
                    Feedback.format("replay.diverged_executed", "step" to outcome.done + 1,
                        "expected" to outcome.expected, "seen" to outcome.seen, "error" to errText)
                } else {
                    Feedback.format("replay.diverged_skipped", "step" to outcome.done + 1,
                        "expected" to outcome.expected, "seen" to outcome.seen, "error" to errText)
                }
                Feedback.format("replay.progress", "done" to outcome.done, "total" to steps.size,
                    "steps" to stepsText.ifEmpty { Feedback.get("replay.no_steps") }, "next" to next)
            }
            is ReplayOutcome.StoppedForConfirmation ->
                Feedback.format("replay.progress", "done" to outcome.done, "total" to steps.size,
                    "steps" to stepsText.ifEmpty { Feedback.get("replay.no_steps") },
                    "next" to Feedback.format("replay.stopped", "step" to outcome.done + 1,
                        "action" to Replayer.describe(steps[outcome.done], chosen.slots)))
        }
        // 取当前界面树；失败或未返回 ok 时视为没有界面
        val dump = try {
            val call = Part.ToolCall("replay_handback", dumpTool, "{}")
            // A read counts only when its content has ok set to true; otherwise dump is null.
            tools.executeRead(call, 0).takeIf { it.content["ok"] == JsonPrimitive(true) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        val screen = dump?.content
        // 取不到界面树时只留文字交棒
        val handback = if (screen == null) {
            // Without a screen, only a text notice is added and the method returns at once, after
            // marking recovery.
            history.add(ctx.notice(REPLAY_SOURCE, Feedback.format("replay.handback", "head" to head, "note" to REPLAY_NO_SCREEN)))
            track.markRecovery()
            return dump?.place
        } else {
            // The assistant message carries a made-up tool call with the id "replay_handback". The
            // result added below uses the same id, so the history reads as a normal call and its
            // result.
            Message(Role.Assistant,
                listOf(Part.Text(Feedback.format("replay.handback", "head" to head, "note" to REPLAY_SCREEN_HEADER)),
                    Part.ToolCall("replay_handback", dumpTool, "{}")), Author.Mika)
        }
        history.add(handback)
        // 界面树作为这次工具调用的结果入栈
        val resultText = screen.toString()
        // The observation tags are attached to the result as the current observations.
        val tags = dump?.observations.orEmpty().map { it.tag }
        history.add(Message(Role.Tool, listOf(Part.ToolResult("replay_handback", resultText, false, currentObservations = tags)), Author.Mika))
        // 再附上当前截图
        tools.imageNow()?.let { (png, id) ->
            history.add(Message(Role.User, listOf(Part.Text(Feedback.get("action_frame_note")), tools.modelImage(png, id)), Author.Mika))
        }
        // Recovery is marked on both handback paths, so step timing restarts after the replay.
        track.markRecovery()
        return dump?.place
    }

    /**
     * 本轮若完整重放了 route 且任务真正完成：成功计数 +1、连续走歪清零。
     *
     * @param end 收敛时的任务态快照
     * @param outcome 本轮结局族
     */
    suspend fun noteResult(end: TaskState, outcome: RunOutcome) {
        // If no replay happened since the last [reset], there is nothing to credit.
        val (route, result) = replayed ?: return
        // Success is credited only for a full replay that LearnGate judges done. Crediting it
        // clears the miss streak and the step it was tied to.
        if (result is ReplayOutcome.Completed && LearnGate.done(end, outcome)) update(route.id) { it.copy(successes = it.successes + 1, consecutiveMisses = 0, missStep = null) }
    }

    /** 在 IO 线程改写一条 Route；出错时忽略。 */
    private suspend fun update(id: String, change: (Route) -> Route) {
        val store = routes.store
        try {
            // The store write runs on the IO dispatcher; any failure other than cancellation
            // leaves the route unchanged.
            withContext(Dispatchers.IO) { store.update(id, change) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    /**
     * ROUTE_MISSES_TO_DISABLE is compared with the count built in [run]; a value of 2 disables a
     * route on its second straight divergence at the same step.
     */
    companion object {
        /** 重放进度卡面（一行）。 */
        const val REPLAY_NOTE = "按以往的做法操作"

        /** 同一步连续走歪多少次后停用该 route。 */
        const val ROUTE_MISSES_TO_DISABLE = 2
    }
}
