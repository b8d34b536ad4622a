package com.pelberio.mika.task

import com.pelberio.mika.browser.PageLoans
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.phone.a11y.LazyPhoneScreen
import com.pelberio.mika.cap.web.WebStack
import com.pelberio.mika.cap.web.WebTab
import com.pelberio.mika.core.tool.ToolDispatcher

/** Bind the delegated page to the user's loan state — null when the user has no browser at all. */
internal fun TaskRun.bindPageLoan(
    stack: WebStack,
    pageLoan: PageLoans.Loan<WebTab>,
    screen: LazyPhoneScreen?,
    dispatcher: () -> ToolDispatcher?,
): Boolean? {
    // Let the stack read the loan's touches.
    stack.borrowedTouches = { pageLoan.touches }
    // Null when no user browser exists; borrowedTouches is already set on the stack either way.
    return UserBrowser.existing()?.loans?.bind(
        pageLoan,
        object : PageLoans.Borrower<WebTab> {
            override fun take(tab: WebTab) = stack.borrow(tab)

            override fun giveBack(tab: WebTab) = stack.giveBack(tab)

            override fun swap(prev: WebTab, next: WebTab) = stack.swapBorrowed(prev, next)

            override fun adopt(tab: WebTab) = stack.adopt(tab)

            /**
             * A touch on the borrowed tab counts as the user being on the page, unless the
             * phone screen (where the run has one) is acquired and the dispatcher isn't on the web surface.
             */
            override fun touched() {
                // A null dispatcher counts as off the web surface, so with the screen acquired it
                // blocks userOnPage; an unacquired screen never blocks it.
                if (stack.onBorrowedTab && !(screen?.acquired == true && dispatcher()?.surface != "web")) {
                    userOnPage()
                }
            }
        },
    )
}
