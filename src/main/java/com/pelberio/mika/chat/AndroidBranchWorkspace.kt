package com.pelberio.mika.chat

import android.content.Context
import com.pelberio.mika.cap.sandbox.SandboxDirs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Android 默认实现：在 dirs.tree 的 shared 区段内委托给 [copyInboxTree]，并确保在 Dispatchers.IO 执行。 */
class AndroidBranchWorkspace(private val dirs: SandboxDirs) : BranchWorkspace {
    constructor(context: Context) : this(SandboxDirs(context))

    override suspend fun copyInbox(
        sourceId: String,
        targetId: String,
        maxBytes: Long,
    ): BranchCopyResult? = dirs.tree.shared {
        withContext(Dispatchers.IO) {
            copyInboxTree(dirs.workspace(sourceId), dirs.workspace(targetId), maxBytes)
        }
    }
}
