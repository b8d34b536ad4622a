/*
 * Polls screen snapshots until a UI condition holds. It stops early on an anomaly, an interruption
 * or the time limit, and returns an outcome with the elapsed time. Each round of run reads a
 * snapshot and compares it with the first non-null snapshot through unexpected. It then checks
 * holds, and finally waits on the screen port via waitOrSteer before reading again. holds and
 * unexpected are pure companion functions. The private wrappers turn port failures, other than
 * cancellation, into a timed wait that returns false.
 */
package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.run.waitOrSteer
import com.pelberio.mika.core.tool.Until
import com.pelberio.mika.core.tool.UntilOutcome
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * UI 状态门控 `ui_until`：轮询 [read] 取快照，用 [holds] 判条件满足、用 [unexpected] 判异常
 * （弹窗 / 切走 / 系统窗口），满足即停；异常、超时或被打断则有界停，返回类型化 [UntilOutcome]。
 *  - **stable**：命中条件须在一次 [ScreenPort.waitStable] 报稳定之后才算成功。
 *  - **timeout**：`timeoutMs` 截到 ≤20s，按 [clock] 计 deadline；循环迭代数另有上界（maxTries 兜底）。
 *  - **异常检测**：基线=第一张非空快照；同一种异常连两轮才停，web.dialog 在场则立即停。
 *  - **打断**：[interrupted] 为真或 waitOrSteer 返回 null 时停（"new_message"）。
 *  - CancellationException 始终重抛。
 */
class UntilWait(
    private val screen: ScreenPort,
    /** 前台 read；返回 null 视为本轮无快照。 */
    private val read: suspend () -> ScreenSnapshot?,
    private val clock: () -> Long,
    private val interrupted: () -> Boolean,
) {

    /** 单次等待：基线 → 快照轮询 → 满足 / 异常 / 超时 / 被叫停。 */
    suspend fun run(until: Until): UntilOutcome {
        val t0 = clock()
        val timeout = until.timeoutMs.coerceIn(0L, 20_000L)
        // Example: a 5000 ms timeout gives 5000/200+2 = 27 rounds. A 0 ms timeout still performs
        // one read and check before remain <= 0 ends the wait.
        val maxTries = (timeout / 200L).toInt() + 2 // 兜底迭代上界（正常靠 timeout 退出）
        var base: ScreenSnapshot? = null
        var stableSeen = false
        var anomaly: String? = null
        var anomalyRuns = 0
        repeat(maxTries) {
            val snap = read()
            if (snap != null) { // 取不到快照时本轮跳过检测
                // The baseline is fixed at the first non-null snapshot, so anything already on
                // screen then is never reported as an anomaly.
                val b = base ?: snap.also { base = it }
                val a = unexpected(b, snap, until)
                // With stable set, a match only counts if the previous round's waitStable returned
                // true. stableSeen is overwritten each round, so a later false clears it.
                if (a == null && (!until.stable || stableSeen) && holds(until, snap)) {
                    return done(t0, ok = true, stop = null)
                }
                // 同一种异常连两轮才停；首次出现只计数
                if (a != null && a == anomaly) anomalyRuns++ else { anomaly = a; anomalyRuns = if (a == null) 0 else 1 }
                // Example: popup then popup stops with "popup". Popup, null, popup restarts the
                // count at 1. Any anomaly stops at once if the snapshot carries a web dialog.
                if (anomaly != null) {
                    // web.dialog 在场则立即停
                    if (anomalyRuns >= 2 || snap.web?.dialog != null) return done(t0, ok = false, stop = anomaly)
                }
            }
            if (interrupted()) return done(t0, ok = false, stop = "new_message")
            // Remaining time is measured after the read and checks, so a slow read uses up the
            // timeout.
            val remain = timeout - (clock() - t0)
            if (remain <= 0) return done(t0, ok = false, stop = "timeout")
            // Each wait is limited to min(remain, 1500) ms or min(remain, 500) ms. A null from
            // waitOrSteer ends the run as "new_message".
            if (until.stable) {
                // 要求 waitStable 报稳定后再复核条件
                val st = waitOrSteer { waitStable(minOf(remain, 1500L)) }
                    ?: return done(t0, ok = false, stop = "new_message")
                stableSeen = st
                // 稳了不跳读：下一轮仍做异常检测与条件复核（稳定≠对，可能是个弹窗）
            } else {
                val changed = waitOrSteer { awaitChange(minOf(remain, 500L)) }
                    ?: return done(t0, ok = false, stop = "new_message")
                if (changed) delay(200L) // 有变化时稍等再读
            }
        }
        return done(t0, ok = false, stop = "timeout") // maxTries 兜底
    }

    /**
     * Elapsed time is clamped so a clock stepping backwards never yields a negative duration.
     */
    private fun done(t0: Long, ok: Boolean, stop: String?): UntilOutcome =
        UntilOutcome(ok, stop, (clock() - t0).coerceAtLeast(0))

    /** 读屏失败时按 ms 等待并视为不稳定。 */
    private suspend fun waitStable(ms: Long): Boolean =
        try { screen.waitStable(ms) } catch (e: CancellationException) { throw e } catch (_: Exception) {
            // Waiting the full ms on failure keeps the loop paced instead of spinning on a failing
            // port.
            delay(ms); false
        }

    /** 读屏失败时按 ms 等待并视为无变化。 */
    private suspend fun awaitChange(ms: Long): Boolean =
        try { screen.awaitChange(ms) } catch (e: CancellationException) { throw e } catch (_: Exception) {
            delay(ms); false
        }

    companion object {
        private const val APPLICATION = "application"
        /**
         * Windows of these types count as overlays only when owned by a package other than the
         * foreground one.
         */
        private val OVERLAY_TYPES = setOf("application", "system")

        /**
         * 满足判定纯函数：appears 须被某个元素名包含（大小写不敏感）；gone 要求元素名单非空且无元素名包含它
         *（空树不算消失）；place 须被前台 package 或 web.url 包含（大小写不敏感）。
         */
        fun holds(until: Until, s: ScreenSnapshot): Boolean {
            // Matching is by case-insensitive substring, so appears "ok" is also satisfied by an
            // element named "Book".
            val names = s.elements.map { it.name }
            val appears = until.appears?.trim()
            if (appears != null && names.none { it.contains(appears, ignoreCase = true) }) return false
            val gone = until.gone?.trim()
            if (gone != null && (names.isEmpty() || names.any { it.contains(gone, ignoreCase = true) })) return false
            val place = until.place?.trim()
            if (place != null && !inPlace(s, place)) return false
            return true
        }

        /**
         * Either the foreground package or the web URL containing the place text is enough.
         */
        private fun inPlace(s: ScreenSnapshot, p: String): Boolean =
            s.packageName?.contains(p, ignoreCase = true) == true || s.web?.url?.contains(p, ignoreCase = true) == true

        /**
         * 异常检测纯函数（基线=开始那轮快照）：
         *  ① web.dialog 出现且基线没有 → "popup"；
         *  ② 出现基线中没有的、不属于前台 package 的 application/system 窗口 → "system_dialog"；
         *  ③ 无 web、前台 package 变了且不在 place → "app_switched"；
         *  ④ package 未变且该 package 的 APPLICATION 窗口多于基线 → "popup"。
         */
        fun unexpected(base: ScreenSnapshot, now: ScreenSnapshot, until: Until): String? {
            if (now.web?.dialog != null && base.web?.dialog == null) return "popup"
            val pkg = now.packageName
            // Overlay window ids are compared as sets, so any id not present in the baseline
            // reports "system_dialog".
            fun overlays(s: ScreenSnapshot) = s.windows
                .filter { it.type in OVERLAY_TYPES && it.packageName != null && it.packageName != s.packageName }
                .map { it.id }.toSet()
            fun appWindows(s: ScreenSnapshot) = s.windows.count { it.type == APPLICATION && it.packageName == pkg }
            if ((overlays(now) - overlays(base)).isNotEmpty()) return "system_dialog"
            // 纯原生（无 web）页面换了应用：窗口/web 检测都抓不到，单独判
            if (now.web == null && pkg != null && pkg != base.packageName &&
                until.place?.trim()?.let { inPlace(now, it) } != true) return "app_switched"
            if (base.packageName == pkg && appWindows(now) > appWindows(base)) return "popup"
            return null
        }
    }
}
