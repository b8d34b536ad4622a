/*
 * Wraps the check's test-page-on-top query for one display as a scoped suspend lambda.
 */
package com.pelberio.mika.selfcheck

import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.CoroutineScope

/**
 * Runs on the caller's dispatcher and reads displayId at each call.
 */
internal fun testPageOnTop(check: AndroidSelfCheck, sh: IMikaShell, d: AgentDisplay): suspend CoroutineScope.() -> Boolean =
    { check.isTestPageOnTop(sh, d.displayId) }
