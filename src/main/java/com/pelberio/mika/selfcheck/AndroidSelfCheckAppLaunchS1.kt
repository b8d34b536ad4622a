/*
 * Wraps a given display in a suspend lambda that returns it unchanged.
 */
package com.pelberio.mika.selfcheck

import com.pelberio.mika.cap.phone.display.AgentDisplay

internal fun displayOf(d: AgentDisplay): suspend () -> AgentDisplay = { d }
