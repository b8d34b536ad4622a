/*
 * Gives implementing tools the "phone" capability and marks them sandbox-callable unless they
 * override these.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.tool.AgentTool

interface PhoneTool : AgentTool {
    override val capability: String
        get() = "phone"

    override val sandboxCallable: Boolean
        get() = true
}
