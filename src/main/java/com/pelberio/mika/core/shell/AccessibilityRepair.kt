package com.pelberio.mika.core.shell

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.ranges.coerceAtLeast

/**
 * 无障碍"已启用但未连接"(stuck)的自修复：通过 [restart] 重启，最多 [MAX_ATTEMPTS] 次。
 *
 * 触发 = stuck && eligible：eligible = unlocked && (direct || helper Running) && consent。
 * 每次判定都现读 consent/direct。
 *
 * - 仅在 combine 输出变化时求值（conflate），不按固定节拍重试。
 * - 第 k 次(k≥2)重启前退避 [BACKOFF_MS]×(k-1)，并按当前状态重新判定门禁。
 * - 重启成功后最多等 [CONNECT_TIMEOUT_MS] 让服务连上。
 */
class AccessibilityRepair(
    /** 重启手柄（suspend (Long) -> PermissionResult），第 k 次传入 [GAP_MS]×k。 */
    private val restart: suspend (Long) -> PermissionResult,
    /** 每次判定时现读授权。 */
    private val consent: () -> RecoveryConsent,
    /** 为 true 时不要求 helper 处于 Running。 */
    private val direct: () -> Boolean = { false },
    private val now: () -> Long = System::currentTimeMillis,
) {
    private enum class Result { Restored, GaveUp, Interrupted }

    private val _last = MutableStateFlow<RepairOutcome?>(null)
    val last: StateFlow<RepairOutcome?> = _last.asStateFlow()

    /** 修复阶段：Idle=无工作；Pending=已合格、在 [GRACE_MS] 去抖内；Repairing=正在执行 [repair]。 */
    private val _phase = MutableStateFlow(RepairPhase.Idle)
    val phase: StateFlow<RepairPhase> = _phase.asStateFlow()

    /**
     * 订阅 (service, helper, unlocked)，stuck && eligible 时触发修复。
     * unlocked 为 false 时跳过，等解锁后重新求值。
     *
     * exhausted：一轮修复以 GaveUp 结束后置位，不再重试，直到服务再次 connected 时清零。
     */
    suspend fun watch(
        service: StateFlow<A11yObservation>,
        helper: StateFlow<BuiltinShellStatus>,
        unlocked: StateFlow<Boolean> = MutableStateFlow(true),
    ) {
        var exhausted = false
        // collect suspends through grace and repair, so conflate drops the updates in between and
        // only the newest triple is evaluated afterwards.
        combine(service, helper, unlocked) { s, h, u -> Triple(s, h, u) }
            .conflate()
            .collect { (s, h, u) ->
                if (s.connected) { exhausted = false; return@collect }   // 连上 → 重置，下次卡死可再修
                if (exhausted || !eligible(s, h, u)) return@collect
                try {
                    _phase.value = RepairPhase.Pending
                    delay(GRACE_MS)   // grace 去抖，结束后按当前值重新判定
                    // The destructured triple may be stale after the delay, so eligibility is
                    // rechecked on the flows' current values.
                    if (eligible(service.value, helper.value, unlocked.value)) {
                        _phase.value = RepairPhase.Repairing
                        // Only GaveUp blocks further repairs; Restored or Interrupted lets the
                        // next change of inputs trigger again.
                        exhausted = (repair(service, helper, unlocked) == Result.GaveUp)
                    }
                } finally {
                    // 正常结束、取消或异常都回到 Idle
                    _phase.value = RepairPhase.Idle
                }
            }
    }

    private fun eligible(s: A11yObservation, h: BuiltinShellStatus, unlocked: Boolean): Boolean {
        return s.stuck && unlocked && (direct() || h == BuiltinShellStatus.Running) &&
            consent().wants(RecoveryCapability.Accessibility)
    }

    /**
     * 真修复：≤[MAX_ATTEMPTS] 次 [restart]，成功后最多等 [CONNECT_TIMEOUT_MS] 让服务连上。
     * 第二次起先退避，若期间已连上则记为恢复，若不再合格则中断。
     */
    private suspend fun repair(
        service: StateFlow<A11yObservation>,
        helper: StateFlow<BuiltinShellStatus>,
        unlocked: StateFlow<Boolean>,
    ): Result {
        repeat(MAX_ATTEMPTS) { i ->
            val attempt = i + 1
            if (attempt >= 2) {   // 第二次起先退避，再按当前状态复核
                // With MAX_ATTEMPTS = 2 this runs once, waiting 5000 ms before attempt 2.
                delay(BACKOFF_MS * (attempt - 1))
                val ms = service.value
                // Connected during the backoff counts as restored, credited with only the restarts
                // already made (attempt - 1).
                if (ms.connected) { record(true, attempt - 1); return Result.Restored }
                // Interrupted returns without calling record, so last keeps its previous outcome.
                if (!eligible(ms, helper.value, unlocked.value)) return Result.Interrupted
            }
            // With GAP_MS = 1000, attempt 1 passes 1000 and attempt 2 passes 2000.
            val r = restart(GAP_MS * attempt)
            if (r == PermissionResult.Done) {
                // 等服务真正连上(connected)，而非仅 stuck 消失
                withTimeoutOrNull(CONNECT_TIMEOUT_MS) { service.first { it.connected } }
                    ?.let { record(true, attempt); return Result.Restored }
            }
            // 失败/超时 → 进入下一次 attempt；耗尽走 record 兜底
        }
        record(false, MAX_ATTEMPTS)
        return Result.GaveUp
    }

    private fun record(restarted: Boolean, attempts: Int) {
        _last.value = RepairOutcome(restarted, now(), attempts)
    }

    companion object {
        /** 退避基数：第 k 次(k≥2) restart 前等待 BACKOFF_MS×(k-1)。 */
        const val BACKOFF_MS = 5_000L
        /** 最大 restart 次数。 */
        const val MAX_ATTEMPTS = 2
        /** restart 参数基数：第 k 次传入 GAP_MS×k。 */
        const val GAP_MS = 1_000L
        /** restart 成功后等待服务连上的上限。 */
        const val CONNECT_TIMEOUT_MS = 8_000L
        /** 触发修复前的去抖时长。 */
        const val GRACE_MS = 3_000L
        /** [awaitService] 的默认 capMs。 */
        const val WORST_CASE_MS = 29_000L

        /**
         * 等 [service] 的第一个非空值，最多 [baseMs]。
         * 超时后若 [phase] 为 Idle，返回 service 当前值；否则在剩余的 capMs - baseMs 内继续等，
         * 直到 service 非空或 phase 回到 Idle，返回此时的 service 值；再超时返回 null。
         */
        suspend fun <T : Any> awaitService(
            service: StateFlow<T?>,
            phase: StateFlow<RepairPhase>,
            baseMs: Long,
            capMs: Long = WORST_CASE_MS,
        ): T? {
            withTimeoutOrNull(baseMs) { service.filterNotNull().first() }?.let { return it }
            // No repair is running, so waiting longer cannot help; the current value may still be
            // null.
            if (phase.value == RepairPhase.Idle) return service.value
            // If capMs is below baseMs, the remaining wait is clamped to zero and the call below
            // returns null.
            val remaining = (capMs - baseMs).coerceAtLeast(0L)
            return withTimeoutOrNull(remaining) {
                // combine emits the current pair first, so this finishes at once if phase is
                // already Idle.
                combine(service, phase) { x, p -> x to p }
                    .first { (x, p) -> x != null || p == RepairPhase.Idle }
                    .first
            }
        }
    }
}
