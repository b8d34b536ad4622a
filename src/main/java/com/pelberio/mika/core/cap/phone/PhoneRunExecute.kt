/*
 * Provides a file-private suspend wrapper that passes tool arguments and context straight to
 * PhoneRun.runCommands.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution

private suspend fun runPhoneCommands(
    args: Args,
    ctx: ToolContext,
): ToolExecution = PhoneRun.runCommands(args, ctx)
