/*
 * Copies a sandbox file, already checked by the gate, into the public Download/Mika folder through
 * MediaStore. export checks the requested name, refuses a type when either the requested name or
 * the source name is refused, and checks the declared size. copyOut then runs on the IO
 * dispatcher: it inserts a pending Downloads row, streams into it in 64 KiB chunks while checking
 * cancellation and the size cap, and clears IS_PENDING to publish the file. Any failure deletes
 * the row, and cleanPending sweeps pending rows owned by this package that the failure path could
 * not delete.
 */
package com.pelberio.mika.cap.sandbox

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.cap.sandbox.ShareRules
import com.pelberio.mika.core.workspace.GatedFile
import com.pelberio.mika.core.workspace.SandboxError
import java.io.InputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@Suppress("SwallowedException")
class ShareExporter(
    private val context: Context,
) {
    /**
     * 把已由闸门校验的沙盒文件拷出到 `Download/Mika/`——入参 [GatedFile] 只提供输入流，
     * 本方法只拷流，**不再开沙盒路径**。
     */
    suspend fun export(
        file: GatedFile,
        requestedName: String,
    ): SharedFile =
        withContext(Dispatchers.IO) {
            // The raw name is checked before fitName, and the fitted name is the one stored.
            if (!ShareRules.plainName(requestedName)) {
                throw SandboxError("invalid_arguments", "name: must be a plain file name", true)
            }
            val name = ShareRules.fitName(requestedName)
            // Both names are checked, so giving a refused file an allowed requested name does not
            // get it through.
            if (ShareRules.refusedType(name) || ShareRules.refusedType(file.name)) {
                throw SandboxError("share_refused_type", "App installation packages cannot be shared.", false)
            }
            // The declared size is checked before any MediaStore row exists; the copy loop checks
            // again by counting the bytes actually read.
            if (file.size > 104_857_600L) {
                throw FileTooLarge(file.size)
            }
            copyOut(file.input(), name)
        }

    /**
     * 以 pending 行写入 MediaStore 下载目录，拷贝每块前查取消；出错/取消→删 pending 行，不留半截导出。
     */
    private suspend fun copyOut(
        input: InputStream,
        name: String,
    ): SharedFile {
        val resolver = context.contentResolver
        val values =
            ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Mika/")
                mimeOf(name)?.let { put(MediaStore.Downloads.MIME_TYPE, it) }
                // While IS_PENDING is 1 the item stays hidden from other apps until the update
                // after the copy sets it to 0.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
        val uri =
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("MediaStore insert failed")
        var size = 0L
        try {
            // A null stream makes !! throw inside the try, so the pending row is still deleted.
            resolver.openOutputStream(uri)!!.use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    // Checking before each read means a cancel stops the copy within one chunk.
                    currentCoroutineContext().ensureActive() // 取消即停
                    val n = input.read(buf)
                    if (n < 0) break
                    size += n
                    // The check runs before write, so bytes past the cap never reach the file even
                    // if the stream yields more than file.size.
                    if (size > 104_857_600L) throw FileTooLarge(size) // 拷贝中再校一遍（防大小更换）
                    out.write(buf, 0, n)
                }
            }
            // A cancel that arrives during the last write still leaves no published file.
            currentCoroutineContext().ensureActive() // 写完前最后一查
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) },
                null,
                null,
            )
        } catch (t: Throwable) {
            // 失败/取消→尽力删除 pending 行，然后继续抛出原异常。
            runCatching { resolver.delete(uri, null, null) }
            // Throwable includes CancellationException, which is rethrown so cancellation keeps
            // propagating.
            throw t
        }
        // The provider can change the stored name on a collision, so the actual name is read back;
        // the requested name is used if the query gives nothing.
        val final = displayName(uri) ?: name
        val path = "Download/Mika/$final"
        // size is the counted byte total, not the declared file.size.
        return SharedFile(final, size, path, uri.toString())
    }

    /**
     * 清理本包在 `Download/Mika/` 下遗留的 pending 行（失败/取消路径未能删掉的半截文件）。
     * 仅清本包 share 产物，不碰用户已发布文件。
     */
    fun cleanPending() {
        val resolver = context.contentResolver
        // 带「仅本包 share 产物 + pending=1」参数查询——只清自己导出的半截文件。
        val selection =
            "${MediaStore.Downloads.IS_PENDING} = 1 AND " +
                "${MediaStore.Downloads.RELATIVE_PATH} LIKE ? AND " +
                "${MediaStore.Downloads.OWNER_PACKAGE_NAME} = ?"
        // The trailing % lets LIKE match the folder and anything below it; the package name limits
        // the sweep to rows this app owns.
        val args = arrayOf(Environment.DIRECTORY_DOWNLOADS + "/Mika/%", context.packageName)
        val bundle =
            Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args)
                // MATCH_INCLUDE is needed because pending items are left out of queries by
                // default.
                putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE)
            }
        // The ids are collected and the cursor is closed before any delete; a null cursor ends the
        // sweep.
        val ids =
            resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID), bundle, null)
                ?.use { c -> buildList<Long> { while (c.moveToNext()) add(c.getLong(0)) } }
                ?: return
        for (id in ids) {
            // Each delete's failure is ignored so the other rows are still tried.
            runCatching { resolver.delete(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id), null, null) }
        }
    }

    private fun displayName(uri: Uri): String? =
        context.contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }

    private fun mimeOf(name: String): String? {
        // For example, "Report.PDF" gives "pdf"; a name with no dot gives an empty extension, so
        // MIME_TYPE is left unset.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return if (ext.isEmpty()) null else MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }
}
