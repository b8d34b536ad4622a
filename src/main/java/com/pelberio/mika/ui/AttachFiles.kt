package com.pelberio.mika.ui

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.sandbox.displayName
import com.pelberio.mika.core.workspace.SandboxPaths
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.viewer.FileViewer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The chat's attachments as files: named when picked, opened from the workspace once sent. */
object AttachFiles {
    /** The picked [uris] with the names they are shown under. */
    suspend fun describe(context: Context, uris: List<String>): List<PendingAttachment> = withContext(Dispatchers.IO) {
        uris.map { PendingAttachment(it, displayName(context, Uri.parse(it))) }
    }

    /** Opens the sent attachment at guest [path] of [conversationId], through [show] when the app can show it, else in another app; false when it is no longer there. */
    suspend fun openSent(context: Context, conversationId: String, path: String, show: (Uri, String) -> Unit): Boolean {
        val rel = SandboxPaths.normalize(path)?.takeIf(SandboxPaths::isWritable)?.removePrefix("/workspace")?.trimStart('/')
            ?: return false
        val file = withContext(Dispatchers.IO) {
            SandboxPaths.resolveHost(SandboxDirs(context).workspace(conversationId), rel)?.takeIf { it.isFile }
        } ?: return false
        FileViewer.open(context, FileProvider.getUriForFile(context, "${context.packageName}.updates", file), file.name, show)
        return true
    }
}

/** Copy for the chat's attachments. */
object AttachCopy {
    val GONE: String get() = tr(R.string.attach_gone)
}
