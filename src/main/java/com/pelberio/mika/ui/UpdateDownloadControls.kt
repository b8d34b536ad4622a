package com.pelberio.mika.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.pelberio.mika.about.ReleaseInfo
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the release's installer in the app, checks its size and digest against the release,
 * then hands it to the system installer. A failed download can be tried again.
 */
@Composable
fun UpdateDownloadControls(release: ReleaseInfo) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var progress by remember(release.version) { mutableStateOf<Int?>(null) }
    var apk by remember(release.version) { mutableStateOf<File?>(null) }
    var failed by remember(release.version) { mutableStateOf(false) }
    val downloaded = apk

    when {
        downloaded != null -> MikaButton(
            AboutCopy.UPDATE_INSTALL, { install(context, downloaded) }, Modifier.fillMaxWidth().padding(top = 14.dp),
        )
        progress != null -> {
            LinearProgressIndicator(
                progress = { (progress ?: 0) / 100f },
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                color = MikaTheme.colors.accent,
            )
            Text(AboutCopy.downloading(progress ?: 0), Modifier.padding(top = 8.dp), color = MikaTheme.colors.ink2, style = MikaType.caption)
        }
        else -> {
            if (failed) Text(AboutCopy.UPDATE_FAILED, Modifier.padding(top = 14.dp), color = MikaTheme.colors.bad, style = MikaType.caption)
            MikaButton(
                AboutCopy.UPDATE_DOWNLOAD,
                {
                    failed = false
                    progress = 0
                    scope.launch {
                        val file = runCatching { download(context, release) { progress = it } }.getOrNull()
                        progress = null
                        apk = file
                        failed = file == null
                    }
                },
                Modifier.fillMaxWidth().padding(top = 14.dp),
            )
        }
    }
}

private val client by lazy { OkHttpClient() }

private suspend fun download(context: Context, release: ReleaseInfo, onProgress: (Int) -> Unit): File =
    withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply { deleteRecursively(); mkdirs() }
        val file = File(dir, "mika-${release.version}.apk")
        val sha256 = MessageDigest.getInstance("SHA-256")
        client.newCall(Request.Builder().url(release.apkUrl!!).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body!!
            val total = release.apkSize ?: body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        sha256.update(buf, 0, n)
                        done += n
                        if (total > 0) withContext(Dispatchers.Main) { onProgress((done * 100 / total).toInt().coerceIn(0, 100)) }
                    }
                }
            }
            if (release.apkSize != null && done != release.apkSize) throw IOException("size $done, expected ${release.apkSize}")
        }
        // Release digests read "sha256:<hex>"; another algorithm is not checked.
        val expected = release.apkDigest?.takeIf { it.startsWith("sha256:") }?.removePrefix("sha256:")
        val actual = sha256.digest().joinToString("") { "%02x".format(it) }
        if (expected != null && !expected.equals(actual, ignoreCase = true)) throw IOException("digest mismatch")
        file
    }

private fun install(context: Context, apk: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
    context.startActivity(
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
