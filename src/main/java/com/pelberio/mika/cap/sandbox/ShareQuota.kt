/*
 * Tracks the files and bytes shared in one task against fixed caps, with every method synchronized
 * on the instance. Callers reserve a size first, then either settle it to the measured size or
 * release it.
 */
package com.pelberio.mika.cap.sandbox

import com.pelberio.mika.core.workspace.SandboxError

/**
 * 单次任务的共享份额：文件数与总字节数上限。
 */
class ShareQuota(
    private val maxFiles: Int = 20,
    private val maxBytes: Long = 524_288_000L,
) {
    private var files = 0
    private var bytes = 0L

    @Synchronized
    fun reserve(size: Long) {
        // A rejected reserve leaves both counters unchanged; the message's MB figure is maxBytes
        // shr 20, which is 500 for the default.
        if (files + 1 > maxFiles || bytes + size > maxBytes) {
            throw SandboxError(
                "share_limit",
                "One task can share at most $maxFiles files and ${maxBytes shr 20} MB in total.",
                false,
            )
        }
        files++
        bytes += size
    }

    /** 按实测字节数修正预占。 */
    @Synchronized
    fun settle(
        reserved: Long,
        actual: Long,
    ) {
        bytes += actual - reserved
    }

    /** 归还预占（文件数 + 字节）。 */
    @Synchronized
    fun release(reserved: Long) {
        files--
        bytes -= reserved
    }
}
