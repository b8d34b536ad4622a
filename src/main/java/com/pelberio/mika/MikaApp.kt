package com.pelberio.mika

import android.app.Application
import com.pelberio.mika.cap.web.KeptPageSlot
import com.pelberio.mika.cap.web.PageKeeper
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.run.FileRunStore
import com.pelberio.mika.core.run.Outbox
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.task.LocalChannel
import com.pelberio.mika.task.RemoteTaskHub
import com.pelberio.mika.task.ResourceScheduler
import com.pelberio.mika.task.RunRecovery
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.task.TriggerOutcomes
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The process's one holder of what outlives screens and the task service. */
class MikaApp : Application(), ConversationStore.Owner, ProviderStore.Owner {
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override val conversations: ConversationStore by lazy { ConversationStore(this) }
    override val providers: ProviderStore by lazy {
        ProviderStore.create(this, { _, _ -> }, "Mika/${BuildConfig.VERSION_NAME}")
    }
    val taskState = TaskCenterState()
    val outbox = Outbox()
    val runStore: RunStore by lazy { FileRunStore(File(filesDir, "task-runs.json")) }
    val resources = ResourceScheduler()
    val pageKeeper: PageKeeper by lazy { PageKeeper(KeptPageSlot<Any>(System::currentTimeMillis, {})) }
    val remoteTasks: RemoteTaskHub by lazy { RemoteTaskHub(this) }

    /** Settles the runs a dead process left, telling the user on this phone. */
    val runRecovery: RunRecovery by lazy {
        RunRecovery(
            runStore,
            outbox,
            LocalChannel { delivery, resultId -> TaskService.notifyDelivery(this, delivery, resultId) },
            object : TriggerOutcomes {
                override fun interrupted(key: String, reason: String) = Unit
                override fun actionFailed(key: String, reply: String) = Unit
                override fun delivered(key: String) = Unit
            },
            conversations,
            appScope,
        )
    }

    override fun onCreate() {
        super.onCreate()
        initI18n(this)
    }
}
