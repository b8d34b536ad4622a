package com.pelberio.mika.task

import android.util.DisplayMetrics
import com.pelberio.mika.MikaApp
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.phone.a11y.LazyPhoneScreen
import com.pelberio.mika.cap.web.KeptOrigin
import com.pelberio.mika.cap.web.LazyWebPort
import com.pelberio.mika.cap.web.WebStack
import com.pelberio.mika.core.cap.web.Capture
import com.pelberio.mika.core.cap.web.EvaluateJs
import com.pelberio.mika.core.cap.web.Interact
import com.pelberio.mika.core.cap.web.KeepOpen
import com.pelberio.mika.core.cap.web.Navigate
import com.pelberio.mika.core.cap.web.PageDwell
import com.pelberio.mika.core.cap.web.PagePacing
import com.pelberio.mika.core.cap.web.ReadPage
import com.pelberio.mika.core.cap.web.RunSiteCommand
import com.pelberio.mika.core.cap.web.SiteMode
import com.pelberio.mika.core.cap.web.Tabs
import com.pelberio.mika.core.cap.web.Upload
import com.pelberio.mika.core.cap.web.WEB
import com.pelberio.mika.core.cap.web.dwell
import com.pelberio.mika.core.cap.web.workspacePath
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.IdleScroll
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.Surface
import com.pelberio.mika.core.uistate.tools.ListElements
import com.pelberio.mika.core.uistate.tools.Observe
import com.pelberio.mika.core.uistate.tools.Scroll
import com.pelberio.mika.core.uistate.tools.Swipe
import com.pelberio.mika.core.uistate.tools.Tap
import com.pelberio.mika.core.uistate.tools.TypeText
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The run's web: its tools and its page. The browser stack is built by [WebStackFactory] on the
 * first action that needs a page, and torn down by [close] with the run.
 */
internal class WebCapability(private val taskRun: TaskRun, metrics: DisplayMetrics) : Capability {
    /** The stack once built; null while the run has not needed a page. */
    @Volatile var stack: WebStack? = null
        private set

    private val factory = WebStackFactory(taskRun, metrics)
    private val dispatcher = Ref.ObjectRef<ToolDispatcher?>()
    private var scope: CoroutineScope? = null
    private var preview: Job? = null

    override val id: String = WEB

    private val port = LazyWebPort { withContext(Dispatchers.Main) { factory().also(::started) }.screen }

    override val surface = Surface(WEB, "in the web page Mika works in", port)

    override fun tools(): List<AgentTool> = listOf(
        Navigate, ReadPage, Observe(FAMILY), ListElements(FAMILY), TypeText(FAMILY), Tap(FAMILY), Scroll(FAMILY), Swipe(FAMILY),
        EvaluateJs, RunSiteCommand, KeepOpen, Interact, Capture, SiteMode, Tabs, Upload,
    )

    override fun status(): CapabilityStatus = CapabilityStatus.Available

    /**
     * Joins the run's [tools]: uploads are checked against the conversation's workspace, page loads are paced, and a
     * page the user lent this conversation (asking about it) is taken up at once, so the run starts on it.
     */
    suspend fun start(tools: ToolDispatcher, scope: CoroutineScope) {
        dispatcher.element = tools
        this.scope = scope
        val sandbox = (taskRun.service.application as MikaApp).sandbox
        tools.context.workspacePath = { p -> sandbox.uploadCheck(taskRun.conversationId, p) }
        tools.context.dwell = PageDwell(PagePacing(), idle = IdleScroll())
        if (UserBrowser.existing()?.loans?.offeredTo == taskRun.conversationId) port.prepare()
    }

    /** The stack is up: a page the user lent this conversation joins it, and the run's preview follows it. Main thread. */
    private fun started(made: WebStack) {
        stack = made
        made.keepOrigin = { KeptOrigin(taskRun.conversationId, taskRun.runId.value, taskRun.goal) }
        UserBrowser.existing()?.claim(taskRun.conversationId, taskRun.key)?.let { loan ->
            val phone = dispatcher.element?.context?.config?.capabilities?.firstNotNullOfOrNull { it.surface?.session?.port as? LazyPhoneScreen }
            taskRun.bindPageLoan(made, loan, phone) { dispatcher.element }
        }
        preview = scope?.launch { WebPreviewSync(dispatcher, taskRun, made)() }
    }

    /** Main thread, like the WebViews the stack destroys. */
    fun close() {
        preview?.cancel()
        UserBrowser.existing()?.loans?.end(taskRun.key)
        stack?.close()
    }

    /** The run is over: [close] on the main thread, once there is a stack. */
    suspend fun end() {
        if (stack != null) withContext(NonCancellable + Dispatchers.Main) { close() }
    }

    private companion object {
        val FAMILY = ScreenFamily(WEB, routable = true)
    }
}
