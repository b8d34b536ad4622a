package com.pelberio.mika.cap.sandbox

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.pelberio.mika.core.cap.sandbox.ShareRules
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What importing attachments did: [added] guest paths with their sizes, [rejected] the names not imported. */
data class ImportResult(val added: List<Pair<String, Long>>, val rejected: List<String>)

/** Copies the picked content [uris] into `/workspace/inbox/` of [conversationId], each under a free name. */
suspend fun importAttachments(context: Context, conversationId: String, uris: List<String>): ImportResult =
    withContext(Dispatchers.IO) {
        val dirs = SandboxDirs(context)
        val added = mutableListOf<Pair<String, Long>>()
        val rejected = mutableListOf<String>()
        dirs.tree.shared {
            val inbox = dirs.gate.mkdir(dirs.workspace(conversationId), "inbox")
            for (raw in uris) {
                val uri = Uri.parse(raw)
                val name = displayName(context, uri)
                runCatching {
                    val target = freeName(inbox, ShareRules.fitName(name.takeIf(ShareRules::plainName) ?: "file"))
                    val size = try {
                        (context.contentResolver.openInputStream(uri) ?: error("unreadable")).use { input ->
                            target.outputStream().use { input.copyTo(it) }
                        }
                    } catch (e: Throwable) {
                        target.delete()
                        throw e
                    }
                    added += "/workspace/inbox/${target.name}" to size
                }.onFailure { rejected += name }
            }
        }
        ImportResult(added, rejected)
    }

/** The name [uri] is shown under: its provider's display name, else its last path segment. */
internal fun displayName(context: Context, uri: Uri): String =
    runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "file"

/** [name], or `name (2).ext`, `name (3).ext`... when it is taken. */
private fun freeName(dir: File, name: String): File {
    val stem = name.substringBeforeLast('.', name)
    val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
    return generateSequence(1) { it + 1 }.map { File(dir, if (it == 1) name else "$stem ($it)$ext") }
        .first { it.createNewFile() }
}
