/*
 * Connects the phone screen by handing every shared holder and service to TaskRun.connectPhone and
 * returning its screen port. The Ref.ObjectRef fields are mutable boxes shared with other code, so
 * whatever connectPhone stores in them becomes visible to every other holder of the same box.
 */
package com.pelberio.mika.task

import android.os.IBinder
import android.util.DisplayMetrics
import com.pelberio.mika.cap.phone.shell.ShellBinding
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.settings.AppAccessStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref

// 连接手机屏。
internal class PhoneScreenConnector(
    private val connection: Ref.ObjectRef<ShellBinding?>,
    private val taskRun: TaskRun,
    private val shellDeath: Ref.ObjectRef<IBinder.DeathRecipient?>,
    private val shellBinder: Ref.ObjectRef<IBinder?>,
    private val scope: CoroutineScope,
    private val metrics: DisplayMetrics,
    private val appAccess: AppAccessStore,
    private val phone: Ref.ObjectRef<TaskRun.PhoneSide?>,
    private val states: DeviceStateWatcher,
    private val shellUp: MutableStateFlow<Boolean>,
    private val resources: ResourceScope,
    private val dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    private val accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
    private val mute: Ref.ObjectRef<AudioMute?>,
    private val pace: OperatingPace,
    private val skills: GuideCatalog,
) {
    /**
     * Arguments are passed by position, so their order must stay in step with connectPhone's
     * parameter list. Each call passes the same Ref boxes, so a second call works on the values
     * left by the first.
     */
    suspend operator fun invoke(): ScreenPort {
        return TaskRun.connectPhone(
            connection,
            taskRun,
            shellDeath,
            shellBinder,
            scope,
            metrics,
            appAccess,
            phone,
            states,
            shellUp,
            resources,
            dispatcher,
            accessGuard,
            mute,
            pace,
            skills
        )
    }
}
