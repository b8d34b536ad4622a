package com.pelberio.mika.task

import com.pelberio.mika.shell.IMikaShell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * shell map 流：shell 可用 → true，缺席 → false。
 * @param source 上游 shell 流。
 */
internal fun ConnectPhoneMapFlow(
    source: Flow<IMikaShell?>
): Flow<Boolean> = object : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream shell maps to exactly one Boolean; a null shell emits false rather than
        // being skipped.
        source.collect(ConnectPhoneMapCollector(collector))
    }
}
