package com.pelberio.mika.task

import android.util.DisplayMetrics
import com.pelberio.mika.cap.web.LazyWebPort
import com.pelberio.mika.cap.web.WebStack
import com.pelberio.mika.core.cap.web.Capture
import com.pelberio.mika.core.cap.web.EvaluateJs
import com.pelberio.mika.core.cap.web.Interact
import com.pelberio.mika.core.cap.web.KeepOpen
import com.pelberio.mika.core.cap.web.RunSiteCommand
import com.pelberio.mika.core.cap.web.SiteMode
import com.pelberio.mika.core.cap.web.Tabs
import com.pelberio.mika.core.cap.web.Upload
import com.pelberio.mika.core.cap.web.WEB
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.uistate.Surface

/**
 * The run's web: its tools and its page. The browser stack is built by [WebStackFactory] on the
 * first action that needs a page, and torn down by [close] with the run.
 */
internal class WebCapability(taskRun: TaskRun, metrics: DisplayMetrics) : Capability {
    /** The stack once built; null while the run has not needed a page. */
    @Volatile var stack: WebStack? = null
        private set

    private val factory = WebStackFactory(taskRun, metrics)

    override val id: String = WEB

    override val surface = Surface(WEB, "in the web page Mika works in", LazyWebPort { factory().also { stack = it }.screen })

    override fun tools(): List<AgentTool> = listOf(EvaluateJs, RunSiteCommand, KeepOpen, Interact, Capture, SiteMode, Tabs, Upload)

    override fun status(): CapabilityStatus = CapabilityStatus.Available

    /** Main thread, like the WebViews the stack destroys. */
    fun close() {
        stack?.close()
    }
}
