/*
 * Clears one workspace through the reader, identified only by its dirName.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.sandbox.SandboxUsageReader
import com.pelberio.mika.cap.sandbox.WorkspaceUsage

private suspend fun clearUsage(reader: SandboxUsageReader, w: WorkspaceUsage) {
    reader.clear(w.dirName)
}
