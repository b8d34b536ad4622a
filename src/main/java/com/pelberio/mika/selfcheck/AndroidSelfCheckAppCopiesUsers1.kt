package com.pelberio.mika.selfcheck

import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.CoroutineScope

// User ids that hold app copies, or null when the shell call fails.
internal fun appCopyUserIds(sh: IMikaShell): suspend CoroutineScope.() -> IntArray? = {
    runCatching {
        // A null result or a missing "users" entry also yields null.
        sh.appCopyUsers()?.getIntArray("users")
    }.getOrNull()
}
