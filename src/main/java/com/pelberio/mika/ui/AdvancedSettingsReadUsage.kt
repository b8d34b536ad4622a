/*
 * Reads usage and turns any exception from the reader into null.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.sandbox.SandboxUsage
import com.pelberio.mika.cap.sandbox.SandboxUsageReader

private fun readUsage(reader: SandboxUsageReader): SandboxUsage? = runCatching { reader.read() }.getOrNull()
