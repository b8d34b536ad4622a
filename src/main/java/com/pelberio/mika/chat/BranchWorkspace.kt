package com.pelberio.mika.chat

/**
 * 分支工作区复制接口。
 * 实现类负责把某个会话工作区（沙盒目录）下的 `inbox/` 子树复制到另一个会话工作区。
 */
interface BranchWorkspace {
    suspend fun copyInbox(sourceId: String, targetId: String, maxBytes: Long = 200L * 1024 * 1024): BranchCopyResult?
}
