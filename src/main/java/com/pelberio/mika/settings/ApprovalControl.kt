/*
 * Routes autonomous-mode changes to persistent storage and to every registered local run. Local
 * runs are registered by start and must be passed to end when finished, or they keep receiving
 * pushes.
 */
package com.pelberio.mika.settings

/**
 * 自主開關的「即時」派發:把 [ApprovalStore] 持久化,並推給所有
 * **進行中**的本機 [RunApproval]。
 */
class ApprovalControl(private val store: ApprovalStore) {

    private val runs = linkedSetOf<RunApproval>()

    /**
     * 建一個隨本次執行存活的 [RunApproval]——開關的即時作用範圍。
     * 遠端執行一律從非自主開始,且不接收開關推送。
     */
    @Synchronized
    fun start(remote: Boolean = false): RunApproval =
        if (remote) {
            // Remote runs are never registered, so end on them does nothing.
            RunApproval(false)
        } else {
            RunApproval(store.autonomous.value).also { runs.add(it) }
        }

    /** 還給控制器、停止對這個 run 推送開關變動。 */
    @Synchronized
    fun end(run: RunApproval) {
        runs.remove(run)
    }

    /** 改自主開關:先落盤,再推給進行中的 run。 */
    @Synchronized
    fun setAutonomous(on: Boolean) {
        store.setAutonomous(on)
        // Stores first. If saving throws, no run sees the new value.
        runs.forEach { it.set(on) }
    }
}
