package com.pelberio.mika.cap.sandbox

import android.content.Context
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import java.io.File
import java.io.IOException

/**
 * Puts the rootfs in place. The rootfs image is not part of this build: it is taken from the
 * directory [source] names (a prepared root tree), copied into `rootfs/`.
 */
class RootfsInstaller internal constructor(private val dirs: SandboxDirs, private val state: SandboxState, private val source: File?) {
    /** Copies the source tree into `rootfs/`, reporting percent done. */
    suspend fun install(progress: (Int) -> Unit) = dirs.exclusiveWrite {
        val from = source?.takeIf { it.isDirectory } ?: throw IOException("no rootfs to install")
        val files = java.nio.file.Files.walk(from.toPath()).use { s -> s.map { it.toFile() }.collect(java.util.stream.Collectors.toList()) }
        files.forEachIndexed { i, f ->
            val to = File(dirs.rootfs, f.toRelativeString(from))
            if (java.nio.file.Files.isSymbolicLink(f.toPath())) {
                java.nio.file.Files.deleteIfExists(to.toPath())
                java.nio.file.Files.createSymbolicLink(to.toPath(), java.nio.file.Files.readSymbolicLink(f.toPath()))
            } else if (f.isDirectory) to.mkdirs() else f.copyTo(to, overwrite = true).setExecutable(f.canExecute(), false)
            progress(i * 100 / files.size)
        }
    }

    /** Deletes the rootfs (running commands are stopped first by the exclusive hold). */
    suspend fun reset() = dirs.exclusiveWrite {
        SandboxDirs.deleteTree(dirs.rootfs.toPath())
        state.set(state.found())
    }

    companion object {
        fun create(context: Context): RootfsInstaller = RootfsInstaller(
            SandboxDirs(context),
            SandboxState.get(context),
            System.getProperty("mika.sandbox.rootfs")?.let(::File),
        )
    }
}
