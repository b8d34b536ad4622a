package com.pelberio.mika.selfcheck

import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Checks on the IO dispatcher whether the soft keyboard is up.
internal fun keyboardUpOnIo(s: AndroidScreen): suspend () -> Boolean = {
    withContext(Dispatchers.IO) { s.keyboardUp() }
}
