package com.pelberio.mika.core.workspace

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission

/** A file opened through the gate: it stays the file that was checked, whatever the path turns into. */
class GatedFile internal constructor(private val raf: RandomAccessFile, val name: String) : Closeable {
    val size: Long get() = raf.length()

    /** The whole file from its start. */
    fun input(): InputStream = java.nio.channels.Channels.newInputStream(raf.channel.position(0))

    /** Up to [len] bytes from [offset]. */
    fun read(offset: Long, len: Int): ByteArray {
        val buf = ByteArray(len.coerceAtMost((size - offset).coerceAtLeast(0).toInt()))
        raf.seek(offset)
        raf.readFully(buf)
        return buf
    }

    override fun close() = raf.close()
}

/**
 * The boundary every host-side access to a workspace goes through: paths are resolved under
 * their root with links followed, and anything that ends up outside is refused.
 */
class WorkspaceFileGate {
    private fun inside(root: File, rel: String): File = SandboxPaths.resolveHost(root, rel)
        ?: throw SandboxError("path_outside_workspace", "The path leads outside the workspace.", recoverable = true)

    fun openRead(root: File, rel: String): GatedFile {
        val file = inside(root, rel)
        if (!file.isFile) throw SandboxError("file_not_found", "No such file: $rel", recoverable = true)
        return GatedFile(RandomAccessFile(file, "r"), file.name)
    }

    /** The names in the directory [rel]; empty when there is none. */
    fun list(root: File, rel: String): List<String> = inside(root, rel).list()?.toList() ?: emptyList()

    /** Creates the directory [rel] (and its parents) and returns it. */
    fun mkdir(root: File, rel: String): File = inside(root, rel).also {
        if (!it.isDirectory && !it.mkdirs()) {
            throw SandboxError("not_a_directory", "Cannot create the directory $rel", recoverable = true)
        }
    }

    /** Creates [rel] (its directory [dir] first), refusing with `file_exists` when it is there. */
    fun createNew(root: File, rel: String, dir: String): OutputStream {
        mkdir(root, dir)
        val file = inside(root, rel)
        if (!file.createNewFile()) throw SandboxError("file_exists", "$rel already exists", recoverable = true)
        return FileOutputStream(file)
    }

    /** Writes [bytes] to [rel] through a temporary file and a rename, with the unix [mode]. */
    fun replace(root: File, rel: String, bytes: ByteArray, mode: Int = 0b110100100) {
        val file = inside(root, rel)
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, ".${file.name}.tmp")
        Files.deleteIfExists(tmp.toPath())
        Files.write(tmp.toPath(), bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
        Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermission.values().filterIndexed { i, _ -> mode and (256 shr i) != 0 }.toSet())
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
