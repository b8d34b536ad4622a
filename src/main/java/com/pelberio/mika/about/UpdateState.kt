/*
 * Immutable snapshot of the about page's update-check state.
 */
package com.pelberio.mika.about

/**
 * "关于" 页的检查状态。
 * - [latest]：最近一次拿到的最新版；[update]：要提示的新版（null = 无更新）。
 * - [status]：当前检查状态，默认 Idle；
 * - [manualRounds]：手动检查的轮次计数。
 */
data class UpdateState(
    val latest: ReleaseInfo? = null,
    val update: ReleaseInfo? = null,
    val status: CheckStatus = CheckStatus.Idle,
    val manualRounds: Int = 0,
) {
    /**
     * True exactly when update is non-null; latest alone does not count.
     */
    val hasUpdate: Boolean get() = update != null
}
