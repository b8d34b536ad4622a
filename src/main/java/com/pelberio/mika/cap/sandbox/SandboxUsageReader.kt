/*
 * Reports how much disk the sandbox uses and deletes workspace directories under work. read builds
 * a one-off snapshot: it maps each conversation's workspace directory name back to that
 * conversation, sizes every non-symlink directory under work, and adds the rootfs and skills
 * totals. clear and clearAll run inside dirs.exclusiveWrite and ask the active supplier again
 * inside that gate, so a conversation that became active after read was shown is not deleted.
 */
package com.pelberio.mika.cap.sandbox

import com.pelberio.mika.chat.ConversationSummary
import java.io.File
import java.nio.file.Files

/**
 * 用量统计的只读读取 + 单条/全量清理。
 * [clear]/[clearAll] 经 [SandboxDirs.exclusiveWrite] 闸门串行化，并跳过活跃会话的 workspace。只删本地文件。
 */
class SandboxUsageReader(
    private val dirs: SandboxDirs,
    /** 最新会话列表（读一次快照）：用于把 `work/<id>` 反查回会话 id 与标题。 */
    private val conversations: () -> List<ConversationSummary>,
    /** 当前活跃会话 id 集合：清理时**跳过**活跃会话的 workspace。 */
    private val active: () -> Collection<String>,
) {
    /**
     * 读取用量（纯读）：扫描 work/ 下的各 workspace 目录（跳过符号链接），并统计 rootfs/ 与 skills/ 的大小。
     * workspace 按字节数降序排列。
     */
    @Suppress("SwallowedException")
    fun read(): SandboxUsage {
        // Keyed by directory name, so a directory with no matching conversation gets a null id and
        // title; if two conversations map to one name, associateBy keeps the later one.
        val byDir = conversations().associateBy { dirs.workspace(it.id).name }
        val activeDirs = active().map { dirs.workspace(it).name }.toSet()
        val workspaces =
            dirs.work
                .listFiles()
                .orEmpty()
                .filter { !Files.isSymbolicLink(it.toPath()) && it.isDirectory }
                .map { d ->
                    val conv = byDir[d.name]
                    // busy reflects the active set at read time only; clear checks it again before
                    // deleting.
                    WorkspaceUsage(
                        dirName = d.name,
                        conversationId = conv?.id,
                        conversationTitle = conv?.title,
                        bytes = AndroidSandbox.treeBytes(d.toPath()),
                        busy = d.name in activeDirs,
                    )
                }.sortedByDescending { it.bytes }
        return SandboxUsage(
            rootfsBytes = AndroidSandbox.treeBytes(dirs.rootfs.toPath()),
            skillsBytes = AndroidSandbox.treeBytes(dirs.skills.toPath()),
            workspaces = workspaces,
        )
    }

    /**
     * 单条清理 [dirName]——闸门内重校验：再次确认它**不是活跃会话目录**。返回是否实际删除（false=
     * 该目录现已活跃，未删）。
     */
    suspend fun clear(dirName: String): Boolean =
        dirs.exclusiveWrite {
            // busyDirs is recomputed here, not taken from a read snapshot, because the active set
            // may have changed while the caller waited for the gate.
            if (dirName in busyDirs()) {
                return@exclusiveWrite false
            }
            dirs.deleteWorkDir(dirName)
            true
        }

    /** 清理全部非活跃的 workspace（跳过活跃会话；单条删除失败不中断）。返回跳过的活跃数。同样经闸门串行。 */
    suspend fun clearAll(): Int =
        dirs.exclusiveWrite {
            var skipped = 0
            // busyDirs is called again for each entry, so a conversation that turns active partway
            // through the loop is still skipped.
            dirs.work
                .listFiles()
                .orEmpty()
                .map { it.name }
                .forEach { dir ->
                    if (dir in busyDirs()) {
                        skipped++
                    } else {
                        // A failed delete is swallowed so the remaining directories are still
                        // tried; it is not counted in skipped.
                        runCatching { dirs.deleteWorkDir(dir) }
                    }
                }
            skipped
        }

    /** 当前活跃会话对应的 workspace 目录名集合。 */
    private fun busyDirs(): Set<String> = active().map { dirs.workspace(it).name }.toSet()
}
