/*
 * Waits for the reader's clearAll; any exception is passed on to the caller.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.sandbox.SandboxUsageReader

private suspend fun clearAllUsage(reader: SandboxUsageReader) {
    reader.clearAll()
}
