package com.pelberio.mika.cap.web

import android.content.Context
import android.net.Uri
import com.pelberio.mika.core.workspace.SandboxError
import com.pelberio.mika.core.workspace.SandboxPaths
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The task's workspace as the web pages see it: [downloads] land in it, and uploads are copied
 * out of it into a private staging folder the page's file chooser is given.
 */
class WebFiles(
    context: Context,
    private val dir: File,
    val downloads: WebDownloads,
    private val gate: WorkspaceFileGate,
    @Suppress("unused") private val scope: CoroutineScope,
) {
    private val staging = File(context.cacheDir, "web-upload/${System.nanoTime()}")

    sealed class Upload {
        class Refused(val error: String) : Upload()
        class Ok(val staged: List<Uri>, val names: List<String>) : Upload()
    }

    /** Copies the workspace files [paths] (guest paths) to staging. IO thread. */
    fun prepare(paths: List<String>): Upload {
        val copies = mutableListOf<File>()
        for (p in paths) {
            val abs = SandboxPaths.normalize(p)
            if (abs == null || !SandboxPaths.isWritable(abs) || abs == "/workspace") {
                copies.forEach { it.delete() }
                return Upload.Refused("path_outside_workspace")
            }
            val copy = try {
                gate.openRead(dir, abs.removePrefix("/workspace/")).use { src ->
                    val out = File(staging, "${copies.size}/${src.name}")
                    out.parentFile?.mkdirs()
                    out.outputStream().use { src.input().copyTo(it) }
                    out
                }
            } catch (e: SandboxError) {
                copies.forEach { it.delete() }
                return Upload.Refused(e.code)
            }
            copies += copy
        }
        return Upload.Ok(copies.map(Uri::fromFile), copies.map { it.name })
    }

    /** Drops copies no chooser took; [claimed] ones stay until [close], as the page reads them on submit. */
    fun release(staged: List<Uri>, claimed: Boolean) {
        if (claimed) return
        for (uri in staged) uri.path?.let { File(it).parentFile?.deleteRecursively() }
    }

    fun close() {
        staging.deleteRecursively()
    }
}
