/*
 * Wraps the screen's back action in a suspend lambda run on invocation.
 */
package com.pelberio.mika.selfcheck

import com.pelberio.mika.cap.phone.a11y.AndroidScreen

internal fun backScreen(s: AndroidScreen): suspend () -> Unit = { s.back() }
