/*
 * Holds at most one page loan to a conversation run. offer names a conversation, claim turns that
 * offer into a Loan, and bind hands the loan to a Borrower. end, closing, swapped and touched then
 * act only if their key or tab matches the current loan. lentTo mirrors the holder and is cleared
 * together with the loan.
 */
package com.pelberio.mika.browser

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 页面暂借所有权的纯账本——只管借据进出与易手（另有 [lentTo] 供界面显示借给了谁），不碰路由与 UI。
 *
 * [bind] 按引用身份比较借据。
 */
class PageLoans<T : Any> {

    /**
     * 一笔借据：[conversationId] 为借用的会话，[runKey] 标识这次运行，[tab] 为借出的页。
     */
    class Loan<T : Any>(val conversationId: String, val runKey: String, tab: T) {
        var tab: T = tab
            internal set

        /** 接手这笔借据的一方，绑定前为 null。 */
        internal var borrower: Borrower<T>? = null

        /** 借期间用户在页上操作的次数。 */
        var touches = 0
            internal set
    }

    /** 借用方。 */
    interface Borrower<T : Any> {
        fun take(tab: T): Boolean
        fun swap(prev: T, next: T)
        fun adopt(tab: T): Boolean
        fun giveBack(tab: T)

        /** 用户在借出的页上操作了。 */
        fun touched()
    }

    private var loan: Loan<T>? = null

    /** [offer] 时记下、[claim] 时消费的会话 id。 */
    private var offered: String? = null

    private val _lentTo = MutableStateFlow<String?>(null)

    /** 当前借据挂在哪条会话名下。 */
    val lentTo: StateFlow<String?> = _lentTo.asStateFlow()

    val current: Loan<T>? get() = loan

    val offeredTo: String? get() = offered

    /** 向某条会话提供借用，不影响既有借据。 */
    fun offer(conversationId: String) { offered = conversationId }

    fun withdraw() { offered = null }

    /**
     * 认领借用：只有提供对象正是 [conversationId]、确有 [tab] 且当前无借据时才成立。
     */
    fun claim(conversationId: String, runKey: String, tab: T?): Loan<T>? {
        // A failed claim keeps the offer, e.g. offer("c1") then claim("c2", ...) returns null and
        // c1 stays offered.
        if (offered != conversationId || tab == null || loan != null) return null
        // Consuming the offer means a later claim needs a fresh offer.
        offered = null
        val l = Loan(conversationId, runKey, tab)
        loan = l
        _lentTo.value = conversationId
        return l
    }

    /**
     * 把借据绑给借用方；借用方拒收时清掉借据。
     */
    fun bind(l: Loan<T>, borrower: Borrower<T>): Boolean {
        // A stale loan from an earlier claim is rejected by identity even if its ids match.
        if (loan !== l) return false
        // On refusal the loan and lentTo are cleared, and no borrower is recorded.
        if (!borrower.take(l.tab)) { clear(); return false }
        l.borrower = borrower
        return true
    }

    /** 运行结束：[runKey] 对得上才归还。 */
    fun end(runKey: String) {
        // A runKey from another run leaves the loan untouched.
        val l = loan?.takeIf { it.runKey == runKey } ?: return
        clear()
        // The loan is cleared before giveBack runs. An unbound loan is dropped with no callback.
        l.borrower?.giveBack(l.tab)
    }

    /** 借出的页被 [next] 顶替，通知借用方。 */
    fun swapped(prev: T, next: T) {
        // Tabs here compare with equals, unlike the identity check in bind.
        val l = loan?.takeIf { it.tab == prev } ?: return
        l.tab = next
        l.borrower?.swap(prev, next)
    }

    /**
     * 页要关闭：若正被借出，先交借用方收养；收养了返回 true，否则归还并返回 false。
     */
    fun closing(tab: T): Boolean {
        // Closing any tab cancels a pending offer, even one not on loan.
        offered = null
        val l = loan?.takeIf { it.tab == tab } ?: return false
        clear()
        // An unbound loan ends here, returning false with no callback.
        val borrower = l.borrower ?: return false
        if (borrower.adopt(tab)) return true
        borrower.giveBack(tab)
        return false
    }

    /** 用户在借出的页上操作了：计数并通知借用方。 */
    fun touched(tab: T) {
        val l = loan?.takeIf { it.tab == tab } ?: return
        l.touches += 1
        l.borrower?.touched()
    }

    private fun clear() {
        loan = null
        _lentTo.value = null
    }
}
