package com.pelberio.mika.selfcheck

import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// True once the test page is no longer on top of the display; checked on the IO dispatcher.
internal fun testPageAbsentOnIo(check: AndroidSelfCheck, sh: IMikaShell, d: AgentDisplay): suspend () -> Boolean =
    { withContext(Dispatchers.IO) { !check.isTestPageOnTop(sh, d.displayId) } }
