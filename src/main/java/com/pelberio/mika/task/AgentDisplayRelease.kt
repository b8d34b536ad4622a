/*
 * Releases an agent display when invoked as a plain function.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.display.AgentDisplay

internal object AgentDisplayRelease : (AgentDisplay) -> Unit {
    override fun invoke(display: AgentDisplay) = display.release()
}
