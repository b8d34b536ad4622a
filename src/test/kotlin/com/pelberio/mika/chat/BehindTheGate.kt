package com.pelberio.mika.chat

import android.os.Looper
import com.pelberio.mika.MikaApp
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.StandInLlm
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.task.StartResult
import com.pelberio.mika.task.TaskCenter
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's task service with the stand-in LLM as its model. A licence-free start is refused by
 * the service, so [start] begins a run the way the service does once its licence gate let a start
 * through (the test plays that part); [deliver] hands the service every intent the app sent it.
 */
internal class BehindTheGate(private val app: MikaApp) : AutoCloseable {
    private val llm = StandInLlm()
    val service: TaskService

    init {
        TestKeyStore.install()
        val caps = Capabilities(toolCalls = true, vision = false, contextTokens = 128_000)
        val p = app.providers.connect("Stand-in", ProviderConfig.Kind.OpenAiCompat, "${llm.base}/v1", "sk-stand-in",
            listOf(ListedModel("stub-chat")), verified = setOf("stub-chat"))
        app.providers.use(ModelRole.Main, p.id, "stub-chat", caps)
        service = Robolectric.buildService(TaskService::class.java).create().get()
    }

    private fun call(name: String, vararg args: Any): Any? =
        TaskService::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(service, *args)

    /** Starts [goal] in [conversation]: what TaskService.begin does after the gate, for a start from the app. */
    @Suppress("UNCHECKED_CAST")
    fun start(goal: String, conversation: String): TaskRun {
        val center = (TaskService::class.java.getDeclaredField("center\$delegate").apply { isAccessible = true }
            .get(service) as Lazy<*>).value as TaskCenter<TaskRun>
        val run = (center.tryStart(conversation, goal, false) as StartResult.Started).run
        app.taskState._busy.value = true
        call("publishRuns")
        run.show()
        call("launch", run, ConversationStore.shared(app))
        return run
    }

    /**
     * Takes the next start the app sent the service past the gate, as TaskService.begin does: into
     * the conversation's run as a steer when it has one, else as a new run.
     */
    fun takeStart(): TaskRun {
        val intent = shadowOf(app).nextStartedService
        check(intent?.action == TaskService.ACTION_START) { "no start sent: $intent" }
        val goal = intent.getStringExtra("goal")!!
        val conversation = intent.getStringExtra("conversation")!!
        val running = app.taskState.runs.value.firstOrNull { it.conversationId == conversation }
            ?: return start(goal, conversation)
        running.steer(goal, intent.getStringExtra("message_id")!!)
        return running
    }

    /** Hands the service the intents sent to it so far, as Android would. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            service.onStartCommand(intent, 0, 1)
        }
    }

    /** Runs the main looper until [done] holds (at most 60 s: a loaded machine is slow). */
    fun until(what: () -> Any? = { null }, done: () -> Boolean) {
        repeat(1200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        error("timed out: ${what()}")
    }

    override fun close() = llm.close()
}
