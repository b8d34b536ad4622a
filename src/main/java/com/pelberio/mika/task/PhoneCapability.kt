package com.pelberio.mika.task

import android.os.IBinder
import android.util.DisplayMetrics
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.a11y.LazyPhoneScreen
import com.pelberio.mika.cap.phone.shell.ShellBinding
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.cap.phone.AddCalendarEvent
import com.pelberio.mika.core.cap.phone.AppAfterTask
import com.pelberio.mika.core.cap.phone.LaunchApp
import com.pelberio.mika.core.cap.phone.ListApps
import com.pelberio.mika.core.cap.phone.OpenLink
import com.pelberio.mika.core.cap.phone.PhoneCommand
import com.pelberio.mika.core.cap.phone.PhoneEventTool
import com.pelberio.mika.core.cap.phone.PhoneQuery
import com.pelberio.mika.core.cap.phone.PhoneState
import com.pelberio.mika.core.cap.phone.PhoneWait
import com.pelberio.mika.core.cap.phone.SetAlarm
import com.pelberio.mika.core.cap.phone.SetTimer
import com.pelberio.mika.core.cap.phone.SetWheel
import com.pelberio.mika.core.cap.phone.ShareText
import com.pelberio.mika.core.cap.phone.ShowAlarms
import com.pelberio.mika.core.cap.phone.connectPhone
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.Surface
import com.pelberio.mika.core.uistate.tools.Back
import com.pelberio.mika.core.uistate.tools.ListElements
import com.pelberio.mika.core.uistate.tools.Scroll
import com.pelberio.mika.core.uistate.tools.Swipe
import com.pelberio.mika.core.uistate.tools.Tap
import com.pelberio.mika.core.uistate.tools.TypeText
import com.pelberio.mika.core.usage.RunUsageTally
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.settings.FeatureFlags
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The run's phone: its tools and its screen, connected through [PhoneScreenConnector] on the first
 * call that needs it. The cells the connection fills are held here; [gate] holds the run's screen
 * writes while the phone can't take them, and [close] gives back what the run took on the phone.
 */
internal class PhoneCapability(private val taskRun: TaskRun, scope: CoroutineScope, metrics: DisplayMetrics) : Capability {
    private val service = taskRun.service

    /** The run's side jobs on the phone (frames, access, target watch); they end with the run. */
    private val jobs = CoroutineScope(
        scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]) + TaskRunExceptionHandler(CoroutineExceptionHandler),
    )
    private val connection = Ref.ObjectRef<ShellBinding?>()
    private val shellDeath = Ref.ObjectRef<IBinder.DeathRecipient?>()
    private val shellBinder = Ref.ObjectRef<IBinder?>()
    private val phone = Ref.ObjectRef<TaskRun.PhoneSide?>()
    private val dispatcher = Ref.ObjectRef<ToolDispatcher?>()
    private val accessGuard = Ref.ObjectRef<AppAccessScreenPort?>()
    private val mute = Ref.ObjectRef<AudioMute?>()
    private val shellUp = MutableStateFlow(false)
    private val resources = ResourceScope()
    private val states = DeviceStateWatcher(service) { id -> phone.element?.shell?.topTaskId(id) ?: -1 }

    /** Between steps: the user on the page, the helper down, the target moved off the agent's display, the screen locked. */
    val gate = TaskGateMoveBack(phone).let { moveBack -> TaskGate(states.locked, shellUp) { moveBack() } }

    private val connector = PhoneScreenConnector(
        connection, taskRun, shellDeath, shellBinder, jobs, metrics, (service.application as MikaApp).appAccess, phone,
        states, shellUp, resources, dispatcher, accessGuard, mute, FeatureFlags.get(service).operatingPace(),
        GuideCatalog(null, MemoryRuntime.of(service).skills),
    )

    /** The run's side of the phone once connected through the helper; null without one. */
    val side: TaskRun.PhoneSide? get() = phone.element

    /** The phone screen, connected on first use. */
    val screen = LazyPhoneScreen { connector() }

    override val id: String = PHONE.id

    override val family: ScreenFamily = PHONE

    override val surface = Surface(PHONE.id, "on the phone", screen)

    override fun tools(): List<AgentTool> = listOf(
        PhoneQuery, Tap(PHONE), TypeText(PHONE), Swipe(PHONE), Scroll(PHONE), Back(PHONE), ListApps, LaunchApp, OpenLink, ShareText, PhoneWait,
        PhoneEventTool, SetWheel, SetAlarm, SetTimer, ShowAlarms, AddCalendarEvent, PhoneCommand, AppAfterTask,
        // The screen read a replayed route checks each step against.
        ListElements(PHONE),
    )

    override fun status(): CapabilityStatus = CapabilityStatus.Available

    /** The run's tools: the phone tools act on [screen]. */
    fun attach(tools: ToolDispatcher) {
        dispatcher.element = tools
        tools.context.connectPhone(PhoneState(screen))
    }

    /** Waits at [gate] before a screen write; a write on the phone also waits for the helper it works through. */
    suspend fun pass() {
        val before = taskRun.state.value
        gate.pass({ dispatcher.element?.surface == id && phone.element != null }) { held ->
            if (held != null) taskRun.publish(held) else if (taskRun.state.value is TaskState.Held) taskRun.publish(before)
        }
    }

    /** The run ended: the agent's apps are settled, their sound given back, the helper let go. */
    suspend fun close() {
        jobs.cancel()
        shellDeath.element?.let { death -> runCatching { shellBinder.element?.unlinkToDeath(death, 0) } }
        if (connection.element != null) PhoneServices.of(service).sharedShell.release()
        taskRun.finishRun(phone.element, null, mute.element, states, resources, screen.afterTask, RunUsageTally(), null)
    }

    companion object {
        val PHONE = ScreenFamily("phone", routable = true)
    }
}
