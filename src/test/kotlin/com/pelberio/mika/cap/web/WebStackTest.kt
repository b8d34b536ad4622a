package com.pelberio.mika.cap.web

import android.os.Looper
import com.pelberio.mika.core.cap.web.DownloadInfo
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = WebTestApp::class)
class WebStackTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Dispatchers.setMain(Dispatchers.Unconfined)

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun aDataDownloadOfThePageLandsInTheWorkspaceDownloads() {
        val dir = Files.createTempDirectory("ws").toFile()
        val stack = WebStack.create(
            app, "task", 400, 800, 160,
            workspace = WebStack.Workspace(dir, WorkspaceFileGate(), SandboxTree()), keeper = null,
        )
        val tab = stack.pool.open("task", "https://example.org/")
        fun download(url: String, name: String): List<DownloadInfo> {
            stack.pool.downloadHandler!!(tab, url, "UA", "attachment; filename=\"$name\"", "text/plain")
            // The page is asked for a name first; it never answers here, so the name comes from the header.
            var listed = emptyList<DownloadInfo>()
            val end = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                listed = stack.files!!.downloads.list()
                if (listed.any { it.file.endsWith("/$name") && it.status == "done" }) break
                Thread.sleep(50)
            }
            return listed
        }
        assertEquals(listOf(DownloadInfo("/workspace/downloads/hello.txt", "done")), download("data:text/plain;base64,SGVsbG8=", "hello.txt"))
        assertEquals("Hello", File(dir, "downloads/hello.txt").readText())
        // A data address without base64 keeps its plus signs; only %XX escapes are decoded.
        download("data:text/plain,1+1%3D2", "sum.txt")
        assertEquals("1+1=2", File(dir, "downloads/sum.txt").readText())
        stack.close()
    }

    @Test
    fun aPageKeptOpenOutlivesItsStackInTheKeeper() = runBlocking {
        val keeper = PageKeeper(KeptPageSlot<Any>(System::currentTimeMillis, {}))
        val stack = WebStack.create(app, "task", 400, 800, 160, keeper = keeper)
        val tab = stack.pool.open("task", "https://video.example.org/watch")
        stack.screen.keepOpen(true, "the video keeps playing")
        stack.keepOrigin = { KeptOrigin("conv", "run", "play the video") }
        stack.close()
        val kept = keeper.page.value!!
        assertEquals("video.example.org", kept.host)
        assertEquals("run", kept.runId)
        assertFalse(tab.destroyed)
        assertSame(null, stack.pool.current("task"))
    }
}
