package com.pelberio.mika.task

import com.pelberio.mika.shell.IMikaShell

import kotlinx.coroutines.flow.FlowCollector

/** [ConnectPhoneMapFlow] 的下游收集器：把 shell 映射成连接态（shell 在/为 null）。 */
internal suspend fun ConnectPhoneMapCollector(
    flow: FlowCollector<Boolean>
): FlowCollector<IMikaShell?> = FlowCollector { shell -> flow.emit(shell != null) }
