package com.pelberio.mika.task

import com.pelberio.mika.cap.web.TabBudget
import com.pelberio.mika.core.uistate.AppWait
import com.pelberio.mika.takeover.TakeoverQueue
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 任务在 App 内部争用的共享资源调度。保证「任意时刻只有一个 task 可以操作某 App」，
 * 并持有 TabBudget、TakeoverQueue 与剪贴板锁这几条共享总线。
 *
 * 靠调用方传进来的回调回答「谁还在占用」。
 *
 * 死锁检测用 wait-for 图：每个等待者只等一个 package、每个 package 的 holder 唯一，
 * 因此成环 ⇔ 沿 waiting[owner] → appHolder[wantedPackage] → ... 跳回起点。只在索取者
 * 入队**之前**判一次。
 */
class ResourceScheduler(
    // —— 网页浏览总线：标签页预算 ——
    val tabBudget: TabBudget = TabBudget(),

    // —— Takeover 总线 ——
    val takeoverQueue: TakeoverQueue = TakeoverQueue(),

    // —— Clipboard 总线：一把 fair 全局锁 ——
    val clipboard: ReentrantLock = ReentrantLock(true)
) {
    /** package → owner Id（一对一）；维持「每个 App 同一时刻只能被一个 task 操作」语义。 */
    private val apps = mutableMapOf<String, String>()

    /** 等待图：owner → 它正等的 package（与 apps 一起构成 wait-for 图的两条边）。 */
    private val waiting = mutableMapOf<String, String>()

    /** 释放事件流——waiter 监听它醒来重试。 */
    private val released = MutableStateFlow(0L)

    /**
     * 非阻塞占用：[appFree] 为 true 时把 package 登记到 owner 名下并返回 true，否则返回 false。
     * 同一 owner 对同一 package 再次调用幂等返回 true。
     */
    fun reserveApp(
        packageName: String,
        owner: String,
        holderActive: (String) -> Boolean,
        stillUsed: () -> Boolean
    ): Boolean = synchronized(this) {
        // The check and the write share one lock, so two owners cannot both see the package as
        // free and both claim it. A stale holder's entry is overwritten here.
        if (appFree(packageName, owner, holderActive, stillUsed)) {
            apps[packageName] = owner
            true
        } else false
    }

    /** package 空 / 占用其实已过期 / 自己已占 → true（可以安全 reserve）。 */
    @Synchronized
    fun appFree(
        packageName: String,
        owner: String,
        holderActive: (String) -> Boolean,
        stillUsed: () -> Boolean
    ): Boolean {
        val holder = apps[packageName] ?: return true
        if (holder == owner) return true
        if (!holderActive(holder)) return true        // holder 已不活跃
        if (!stillUsed()) return true                 // holder 在但根本没在用这个 package
        return false
    }

    /**
     * 把 owner 名下的所有占用与等待一次清干净；有占用被释放时发出释放事件。
     */
    @Synchronized
    fun releaseOwner(owner: String) {
        waiting.remove(owner)
        // Removing from the values view drops those entries from the map. The counter only moves
        // when something was actually freed.
        val removed = apps.values.removeAll { it == owner }
        if (removed) released.value = released.value + 1
    }

    /** 查询 package 当前的 holder。 */
    @Synchronized fun appHolder(packageName: String): String? = apps[packageName]

    /**
     * 阻塞等 package 解锁；期间登记 wait 边让其他调用方做死锁检测。等到释放事件醒来重试
     * → 成功返回 [AppWait.Free]；自身成环 → [AppWait.WouldDeadlock]；超时 →
     * [AppWait.TimedOut]。
     */
    suspend fun awaitApp(
        packageName: String,
        owner: String,
        timeoutMs: Long,
        holderActive: (String) -> Boolean,
        free: suspend () -> Boolean,
        pollMs: Long = POLL_MS
    ): AppWait {
        if (!startWaiting(owner, packageName, holderActive)) return AppWait.WouldDeadlock
        try {
            return withTimeoutOrNull(timeoutMs) {
                while (!free()) {
                    // Only a change from this snapshot wakes the waiter. A release that comes
                    // before the snapshot is picked up on the next poll, after at most pollMs.
                    val before = released.value
                    // 每 pollMs 兜底醒一次——没有释放事件也会重试。
                    withTimeoutOrNull(pollMs) { released.first { it != before } }
                }
                AppWait.Free
            } ?: AppWait.TimedOut
        } finally {
            // The wait edge is removed on success, timeout or cancellation alike, so a leftover
            // edge can never feed a false cycle.
            stopWaiting(owner)
        }
    }

    /**
     * 判定新等待者不会构成死锁后登记一条 wait 边。同一 owner 只能同时等一个
     * package——新登记覆盖旧的。
     */
    private fun startWaiting(owner: String, packageName: String, holderActive: (String) -> Boolean): Boolean =
        synchronized(this) {
            // The check and the registration happen under one lock, so two waiters cannot both
            // pass the check and then close a cycle.
            if (wouldDeadlock(owner, packageName, holderActive)) false
            else { waiting[owner] = packageName; true }
        }

    @Synchronized private fun stopWaiting(owner: String) { waiting.remove(owner) }

    /** 该 package 仍活跃的 holder，没有则为 null。 */
    private fun holderOf(holderActive: (String) -> Boolean, packageName: String): String? =
        apps[packageName]?.takeIf { holderActive(it) }

    /** 沿等待图应用「holder 链」最终能否回到自己？是 → 这条新等待会构成死锁。 */
    private fun wouldDeadlock(
        owner: String,
        packageName: String,
        holderActive: (String) -> Boolean
    ): Boolean {
        var node = holderOf(holderActive, packageName)
        if (node == owner || node == null) return false  // 自指（自己已占 = 幂等）/ 空位
        val visited = HashSet<String>()
        while (true) {
            // Stops a cycle among other owners that never returns to this owner from looping
            // forever.
            if (!visited.add(node!!)) return false        // 兜底防环
            val pkg = waiting[node] ?: return false       // 节点不在等 → 链断了
            node = holderOf(holderActive, pkg) ?: return false  // 下一个 package 没人占
            // Example: A holds p1, B holds p2 and waits for p1; A asking for p2 gives B, then p1,
            // then A, so this returns true.
            if (node == owner) return true               // 兜回自己——成环
        }
    }

    private companion object { const val POLL_MS = 1_000L }
}
