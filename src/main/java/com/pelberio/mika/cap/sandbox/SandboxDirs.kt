package com.pelberio.mika.cap.sandbox

import android.content.Context
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * The sandbox's host layout under [root]: the rootfs, one workspace per conversation under
 * `work/`, the skills mounted read-only and the fake `/proc` entries; [launcher] is the native
 * `mikarun` that starts guest commands.
 */
class SandboxDirs internal constructor(val root: File, val launcher: File) {
    constructor(context: Context) : this(
        File(context.filesDir, "sandbox"),
        File(context.applicationInfo.nativeLibraryDir.orEmpty(), "libmikarun.so"),
    )

    val rootfs = File(root, "rootfs")
    val work = File(root, "work")
    val skills = File(root, "skills")
    val procStandIns = File(root, "proc")

    /** One tree and gate for the process: every SandboxDirs locks the same files. */
    val tree: SandboxTree get() = TREE
    val gate: WorkspaceFileGate get() = GATE

    /** The workspace (`/workspace`) of conversation [id]. */
    fun workspace(id: String): File = File(work, id.replace(UNSAFE, "_"))

    suspend fun <T> exclusiveWrite(block: suspend () -> T): T = tree.exclusive(block)

    /** Deletes `work/<name>` without following links out of it. */
    fun deleteWorkDir(name: String) = deleteTree(File(work, name).toPath())

    internal companion object {
        private val TREE = SandboxTree()
        private val GATE = WorkspaceFileGate()
        private val UNSAFE = Regex("[^A-Za-z0-9._-]|^\\.+$")

        fun deleteTree(root: Path) {
            if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.delete(file)
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                    Files.delete(dir)
                    return FileVisitResult.CONTINUE
                }
            })
        }
    }
}

/** Disk use of the sandbox, as the Advanced settings show it. */
data class SandboxUsage(val rootfsBytes: Long, val skillsBytes: Long, val workspaces: List<WorkspaceUsage>)

/** One workspace directory: its conversation where known, and whether a task uses it now ([busy]). */
data class WorkspaceUsage(
    val dirName: String,
    val conversationId: String?,
    val conversationTitle: String?,
    val bytes: Long,
    val busy: Boolean,
)
