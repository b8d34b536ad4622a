package com.pelberio.mika.core.record

/** Read access to recorded runs. */
interface RunRecords {
    suspend fun summary(runId: String): RunSummary?
    suspend fun events(runId: String): List<RunEvent>
}
