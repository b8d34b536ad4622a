package com.pelberio.mika

import android.app.Application
import com.pelberio.mika.about.UpdateChecker
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.sandbox.AndroidSandbox
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.sandbox.importAttachments
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.cap.web.KeptPageSlot
import com.pelberio.mika.cap.web.PageKeeper
import com.pelberio.mika.cap.web.WebOwner
import com.pelberio.mika.cap.web.cdp.WebDevtools
import com.pelberio.mika.capsule.AppForeground
import com.pelberio.mika.capsule.CapsuleController
import com.pelberio.mika.chat.AndroidBranchWorkspace
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.ui.ToolLabels
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.usage.UsageLedger
import com.pelberio.mika.core.userscreen.UserScreenStore
import com.pelberio.mika.device.AndroidDeviceAccess
import com.pelberio.mika.mcp.McpRuntime
import com.pelberio.mika.record.DetailedTraces
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.settings.ApprovalControl
import com.pelberio.mika.settings.ApprovalStore
import com.pelberio.mika.settings.ChatGptSignIns
import com.pelberio.mika.settings.KeystoreKeyCipher
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.settings.McpSettings
import com.pelberio.mika.settings.McpUsbSettings
import com.pelberio.mika.settings.RelaySettings
import com.pelberio.mika.ui.AttachFiles
import com.pelberio.mika.ui.ChatViewModel
import com.pelberio.mika.voice.SpeechSettings
import com.pelberio.mika.voice.VoiceSource
import com.pelberio.mika.core.run.FileRunStore
import com.pelberio.mika.core.run.Outbox
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.task.LocalChannel
import com.pelberio.mika.task.RemoteTaskHub
import com.pelberio.mika.task.ResourceScheduler
import com.pelberio.mika.task.RunRecovery
import com.pelberio.mika.task.ServiceTaskActions
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.task.TriggerRuntime
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The process's one holder of what outlives screens and the task service. */
class MikaApp : Application(), ConversationStore.Owner, ProviderStore.Owner, McpRuntime.Owner, WebOwner {
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override val conversations: ConversationStore by lazy { ConversationStore(this) }
    override val providers: ProviderStore by lazy {
        ProviderStore.create(this, usage, "Mika/${BuildConfig.VERSION_NAME}")
    }
    val taskState = TaskCenterState()
    val outbox = Outbox()
    val runStore: RunStore by lazy { FileRunStore(File(filesDir, "task-runs.json")) }
    val resources = ResourceScheduler()
    override val pageKeeper: PageKeeper by lazy { PageKeeper(KeptPageSlot<Any>(System::currentTimeMillis, {})) }
    val remoteTasks: RemoteTaskHub by lazy { RemoteTaskHub(this) }
    /** Every model call's tokens, booked by the providers' models and shown on the usage page. */
    val usage: UsageLedger by lazy { UsageLedger(File(filesDir, "usage.jsonl")) }
    val speech: SpeechSettings by lazy { SpeechSettings.get(this) }
    val voice: VoiceSource by lazy { VoiceSource(this, speech, providers) }
    val sandbox: AndroidSandbox by lazy { AndroidSandbox(this, SandboxState.get(this)) }
    override val mcp: McpRuntime by lazy {
        McpRuntime(
            this, McpSettings(this), McpUsbSettings(this), remoteTasks, AndroidDeviceAccess(this),
            RelaySettings(File(filesDir, "relay"), KeystoreKeyCipher("mika-relay")),
        )
    }
    val mcpServers: McpServerStore by lazy {
        McpServerStore.create(this) { workspace, command -> sandbox.openProcess(workspace, command, null) }
    }
    override val webDevtools: WebDevtools by lazy { WebDevtools(relay = PhoneServices.of(this).hub::openDevtoolsSocket) }
    val detailedTraces: DetailedTraces by lazy { DetailedTraces(this) }
    val updates: UpdateChecker by lazy { UpdateChecker(this) }
    val appAccess: AppAccessStore by lazy { AppAccessStore(File(filesDir, "app_access.json")) }
    val approvals: ApprovalStore by lazy { ApprovalStore(File(filesDir, "approvals.json")) }
    val approvalControl: ApprovalControl by lazy { ApprovalControl(approvals) }
    val chatGptSignIn: ChatGptSignIns by lazy { ChatGptSignIns(appScope) }

    /** The floating capsule over other apps, started with the process. */
    val capsule: CapsuleController by lazy { CapsuleController(this, taskState, foreground, resources.takeoverQueue) }
    /** Whether a screen of the app is in front. */
    private val foreground by lazy { AppForeground(this) }
    val userScreens: UserScreenStore get() = UserScreenStore.shared(this)

    /** The chat's task controls, each sent to [TaskService]. */
    val tasks: ServiceTaskActions by lazy { ServiceTaskActions(this, taskState) }
    val chat: ChatViewModel by lazy {
        ChatViewModel(
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            taskState.state,
            taskState.takeoverStage,
            tasks,
            conversations,
            serviceBusy = taskState.busy,
            appLabel = { ConfirmationNotifier.appLabel(this, it) },
            screenOpen = foreground.visible,
            endedRunId = taskState.endedRunId,
            liveRunId = { id -> tasks.runIn(id)?.runId?.value },
            endedRunIds = taskState.endedRunIds,
            parallelFlag = { FeatureFlags.get(this).speedFlags().parallelTasks },
            shownTask = taskState.shownTask,
            activeConversations = taskState.activeConversations,
            runGoal = { id -> tasks.runIn(id)?.goal.orEmpty() },
            runState = { id -> tasks.runIn(id)?.state },
            runNotes = taskState.runNotes,
            learning = MemoryRuntime.of(this).learning,
            memoryItems = MemoryRuntime.of(this).store.items,
            sandboxReady = SandboxState.get(this).status.map { it is SandboxStatus.Ready }.stateIn(appScope, SharingStarted.Eagerly, false),
            sharedFiles = taskState.sharedFiles,
            importAttachments = { id, uris -> importAttachments(this, id, uris) },
            describeAttachments = { AttachFiles.describe(this, it) },
            toolLabels = ToolLabels(knownTools()),
            activities = taskState.activities,
            steers = taskState.steers,
            summarizing = taskState.summarizing,
            clock = System::currentTimeMillis,
            deletionImpact = { id -> DeleteImpact(id in taskState.activeConversations.value, plansOf(id).size) },
            // Deleting a chat stops its task and deletes its plans, as the delete warning tells.
            removeConversation = { id ->
                if (tasks.runIn(id) != null) tasks.cancelIn(id)
                plansOf(id).forEach { TriggerRuntime.remove(this, it.id) }
                conversations.delete(id)
            },
            keptPage = pageKeeper.page,
            closeKept = { pageKeeper.close(KeptPageClose.User) },
            branchWorkspace = AndroidBranchWorkspace(this),
            branchTitle = { it },
            io = Dispatchers.IO,
        )
    }

    private fun plansOf(conversationId: String) = TriggerRuntime.snapshot(this).triggers.filter { it.threadId == conversationId }

    /** Settles the runs a dead process left, telling the user on this phone. */
    val runRecovery: RunRecovery by lazy {
        RunRecovery(
            runStore,
            outbox,
            LocalChannel { delivery, resultId -> TaskService.notifyDelivery(this, delivery, resultId) },
            TriggerRuntime.outcomes(this),
            conversations,
            appScope,
        )
    }

    override fun onCreate() {
        super.onCreate()
        initI18n(this)
        capsule.start()
    }
}
