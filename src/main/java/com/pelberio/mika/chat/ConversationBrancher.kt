package com.pelberio.mika.chat

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.UUID

private const val INBOX = "inbox"

/**
 * 纯文件逻辑：把 `sourceDir/inbox` 拷贝到 `targetDir/inbox`。
 *
 * 不依赖 Android、ConversationDb、ConversationRepo，可在 JVM 测试中直接调用。
 * 设计要点：
 * - 仅在临时目录 `targetDir/.inbox-tmp-<uuid>` 中构造，成功后 `renameTo` 到正式 `inbox`，
 *   绝不在正式位置部分写入。
 * - 跳过所有符号链接（子树内外均跳过），避免逃逸沙盒或放大。
 * - 最终路径规范化后必须位于 `inbox` 真实根内，防止 `..` 逃逸。
 * - 任意一个文件超过 `maxBytes` 累计上限则整体中止，临时目录清理后返回 `truncated=true`。
 *
 * 返回 `null` 表示整个操作失败（如 inbox 不存在、目标目录无法创建、遍历或拷贝出错、rename 失败）。
 */
fun copyInboxTree(source: File, target: File, maxBytes: Long): BranchCopyResult? {
    val sourceInbox = File(source, INBOX)
    if (!sourceInbox.isDirectory) return null
    // 拒绝源 inbox 自身是符号链接。
    if (Files.isSymbolicLink(sourceInbox.toPath())) return null
    val sourceRoot = sourceInbox.canonicalFile.toPath()

    if (!target.isDirectory) {
        if (!target.mkdirs()) return null
    }
    val targetInbox = File(target, INBOX)
    if (targetInbox.exists() || Files.isSymbolicLink(targetInbox.toPath())) {
        // inbox 已存在；不覆盖
        return BranchCopyResult(copiedFiles = 0, skippedFiles = 1)
    }
    val tmpDir = File(target, ".inbox-tmp-${UUID.randomUUID()}")
    if (!tmpDir.mkdirs()) return null
    val tmpRoot = tmpDir.canonicalFile.toPath()

    var copied = 0
    var skipped = 0
    var totalBytes = 0L
    var truncated = false

    try {
        fun walk(srcDir: File, relInTmp: Path) {
            val children = srcDir.listFiles() ?: throw IOException("cannot list: $srcDir")
            for (c in children.sortedBy { it.name }) {
                if (truncated) return
                if (Files.isSymbolicLink(c.toPath())) {
                    skipped++
                    continue
                }
                // 每个 child 的 canonical 路径必须仍在源 inbox 根内（防止父目录在内外切换导致逃逸）。
                val childCanon = c.canonicalFile.toPath()
                if (!childCanon.startsWith(sourceRoot)) {
                    skipped++
                    continue
                }
                val targetPath = tmpRoot.resolve(relInTmp.resolve(c.name)).normalize()
                // 不变量：每个目标路径必须仍在临时目录根内（双保险）。
                if (!targetPath.startsWith(tmpRoot)) {
                    skipped++
                    continue
                }
                when {
                    c.isDirectory -> {
                        mkdirs(targetPath)
                        walk(c, relInTmp.resolve(c.name))
                    }
                    c.isFile -> {
                        val remaining = maxBytes - totalBytes
                        val copiedHere = copyFile(c, targetPath, remaining)
                        if (copiedHere == null) {
                            truncated = true
                            return
                        } else {
                            totalBytes += copiedHere
                            copied++
                        }
                    }
                    else -> skipped++
                }
            }
        }
        walk(sourceInbox, Paths.get(""))
    } catch (e: Exception) {
        tmpDir.deleteRecursively()
        return null
    }

    if (truncated) {
        tmpDir.deleteRecursively()
        return BranchCopyResult(copiedFiles = 0, truncated = true)
    }

    // 原子发布：临时目录重命名到 inbox
    val ok = tmpDir.renameTo(targetInbox)
    return if (ok) {
        BranchCopyResult(copiedFiles = copied, skippedFiles = skipped)
    } else {
        tmpDir.deleteRecursively()
        null
    }
}

/**
 * 使用真实 InputStream 流式拷贝 [src] → [dest]（CREATE_NEW，拒绝覆盖）。
 *
 * 按块读取并累计字节数：`totalCopied` 超过 [remaining] 时立即停止并返回 `null`，
 * 调用方负责清理不完整的目标文件。成功时返回本次实际写入的字节数。
 */
private fun copyFile(src: File, dest: Path, remaining: Long): Long? {
    dest.parent?.let { mkdirs(it) }
    Files.newInputStream(src.toPath()).use { input ->
        Files.newOutputStream(
            dest,
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE
        ).use { output ->
            val buf = ByteArray(64 * 1024)
            var totalCopied = 0L
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                totalCopied += n
                if (totalCopied > remaining) return null
                output.write(buf, 0, n)
            }
            return totalCopied
        }
    }
}

/** 确保目录存在，无法创建时抛出 IOException。 */
private fun mkdirs(path: Path) {
    val file = path.toFile()
    if (!file.isDirectory && !file.mkdirs()) {
        throw IOException("cannot create directory: $path")
    }
}
