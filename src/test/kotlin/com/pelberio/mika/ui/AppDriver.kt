package com.pelberio.mika.ui

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.Stubs
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.TestMic
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.shell.adb.ConscryptSslSockets
import com.pelberio.mika.cap.web.ChromiumWebView
import com.pelberio.mika.core.shell.PermissionCommands
import com.pelberio.mika.stubs.adbd.AdbdStandIn
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlin.system.exitProcess
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start command (build/start.sh): the app as Android starts it, MikaApp and MainActivity from the
 * manifest, under Robolectric, with the stand-ins it reaches; walked by commands given as arguments
 * (one each) or on stdin (one a line): show, tap TEXT [#N], ltap TEXT, tick TEXT, type TEXT, enter, back, wait [TEXT],
 * shot FILE, and what the system or the user's other apps would do: a11y, switch NAME [off], link URI, browser,
 * pick FILE. After each command it plays Android's part: services the app started get their intents. As the
 * package installer does, it puts the app's native library in place: stubs/sandbox/mikarun as libmikarun.so.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp", shadows = [ChromiumWebView::class, ConscryptSslSockets::class, AnyThreadToast::class])
class AppDriver {
    private val llm = "http://localhost:${Stubs.port("stubs/llm/llm_stub.py", "--host", "localhost", "--port", "0")}/v1"
    private val app = ApplicationProvider.getApplicationContext<Application>()

    init {
        TestKeyStore.install()
        TestMic.install()
        // A property the user set (JAVA_OPTS) stays.
        if (System.getProperty("mika.license.site") == null) Stubs.licenseServer()
        if (System.getProperty("mika.releases.url") == null) {
            val release = File.createTempFile("release", ".json").apply { writeText("""{"tag_name":"v${BuildConfig.VERSION_NAME}"}""") }
            System.setProperty("mika.releases.url", "http://127.0.0.1:${Stubs.port("stubs/releases/server.py", release.path)}/releases/latest")
        }
        // The installer's part: the sandbox launcher among the native libraries, and a prepared rootfs from
        // this machine (the stand-in launcher runs commands on the host) for RootfsInstaller to copy.
        val libs = Files.createTempDirectory("mika-lib").toFile()
        File("stubs/sandbox/mikarun").copyTo(File(libs, "libmikarun.so")).setExecutable(true)
        app.applicationInfo.nativeLibraryDir = libs.path
        if (System.getProperty("mika.sandbox.rootfs") == null) {
            val rootfs = Files.createTempDirectory("mika-rootfs").toFile()
            File("/etc/debian_version").takeIf { it.isFile }?.copyTo(File(rootfs, "etc/debian_version")) ?: File(rootfs, "etc").mkdirs()
            System.setProperty("mika.sandbox.rootfs", rootfs.path)
        }
        println("LLM stand-in: $llm (any key; \$LLM in a command stands for it)")
        println("Relay gateway stand-in: ${Stubs.relayGateway()} (pairing code ${Stubs.RELAY_CODE})")
    }

    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var main: ActivityController<MainActivity>
    /** MainActivity as it stands (a language switch recreates it). */
    private val activity get() = main.get()
    private var toast: String? = null
    private val services = HashMap<String, Pair<ServiceController<out Service>, Int>>()
    private var startId = 0
    private var browserPage: Uri? = null
    /** The system file picker the app opened and waits on. */
    private var picker: Intent? = null
    private var adbd: AdbdStandIn? = null
    /** What `$NAME` in a command stands for: LLM, and CODE and PORT of the pairing dialog. */
    private val names = mutableMapOf("LLM" to llm)

    private fun given(arg: String) = names.entries.fold(arg) { a, (name, value) -> a.replace("\$$name", value) }

    @Test
    fun walk() {
        main = Robolectric.buildActivity(MainActivity::class.java, Intent.makeMainActivity(ComponentName(app, MainActivity::class.java))).setup()
        val given = System.getProperty(COMMANDS)
        val lines = given?.lines()?.asSequence() ?: generateSequence { print("> "); System.out.flush(); readLine() }
        for (line in lines) {
            val (word, arg) = line.trim().let { it.substringBefore(' ') to given(it.substringAfter(' ', "").trim().removeSurrounding("\"")) }
            if (word.isEmpty()) continue
            if (given != null) println("> ${line.trim()}")
            try {
                run(word, arg)
            } catch (e: Throwable) {
                println("! ${e.message?.lines()?.first()}")
                if (given != null) throw e
            }
        }
    }

    private fun run(word: String, arg: String) {
        when (word) {
            "show" -> show()
            "tap" -> find(arg).performClick()
            "ltap" -> find(arg).performTouchInput { longClick() }
            "tick" -> { // the checkbox or switch beside a label that is not clickable itself
                // A switch whose semantics are only the label (its row takes no click) is touched where it is.
                val described = rule.onAllNodes(hasContentDescription(arg), useUnmergedTree = true)
                val i = described.fetchSemanticsNodes().indexOfFirst(::visible)
                if (i >= 0) described[i].performTouchInput { click() } else {
                    fun top(n: SemanticsNode) = n.positionInRoot.y
                    val label = rule.onAllNodes(hasText(arg, substring = true), useUnmergedTree = true).fetchSemanticsNodes().first(::visible)
                    val box = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState), useUnmergedTree = true).fetchSemanticsNodes()
                        .last { visible(it) && top(it) < top(label) + label.size.height && top(label) < top(it) + it.size.height }
                    rule.runOnUiThread { box.config[SemanticsActions.OnClick].action?.invoke() }
                }
            }
            "type" -> node(hasSetTextAction() and isFocused(), hasSetTextAction()).performTextReplacement(arg)
            "enter" -> node(hasSetTextAction() and isFocused(), hasSetTextAction()).performImeAction()
            // The top window takes the key first: an open dialog or bottom sheet, else the activity.
            "back" -> rule.runOnUiThread {
                ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.onBackPressed() ?: activity.onBackPressedDispatcher.onBackPressed()
            }
            "wait" -> if (arg.isEmpty()) aSecond() else
                rule.waitUntil(30_000) { android(); rule.onAllNodes(hasText(arg, substring = true, ignoreCase = true)).fetchSemanticsNodes().isNotEmpty() }
            "shot" -> shot(File(arg))
            "a11y" -> away { accessibilityOn() }
            "switch" -> away { switch(arg.substringBefore(' '), !arg.endsWith(" off")) }
            "link" -> main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
            "browser" -> println("browser: ${browse()}")
            "pick" -> pick(File(arg))
            else -> error("unknown command $word (show, tap TEXT [#N], ltap TEXT, tick TEXT, type TEXT, enter, back, wait [TEXT], shot FILE, a11y, switch NAME [off], link URI, browser, pick FILE)")
        }
        rule.waitForIdle()
        android()
        rule.waitForIdle()
    }

    /**
     * What shows [text] or has it as its description: exact first, else a part of it; what takes a click first.
     * TEXT #N takes the Nth of the nodes that show the same words.
     */
    private fun find(text: String): SemanticsNodeInteraction {
        val nth = Regex("(.*) #(\\d+)").matchEntire(text)
        val label = nth?.groupValues?.get(1) ?: text
        val exact = hasText(label) or hasContentDescription(label)
        val part = hasText(label, true, true) or hasContentDescription(label, true, true)
        return node(exact and hasClickAction(), exact, part and hasClickAction(), part, nth = nth?.groupValues?.get(2)?.toInt() ?: 1)
            .apply { runCatching { performScrollTo() } }
    }

    /**
     * What Android does between commands: hands each started service its intents (creating it first) and
     * destroys one that stopped itself; keeps the last web page the app handed to a browser.
     */
    private fun android() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controller = services[name]?.first ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            services[name] = controller to ++startId
            controller.get().onStartCommand(intent, 0, startId)
        }
        services.entries.removeAll { (_, s) ->
            val shadow = shadowOf(s.first.get())
            (shadow.isStoppedBySelf && shadow.stopSelfId in setOf(0, s.second)).also { if (it) s.first.destroy() }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.action == Intent.ACTION_VIEW && intent.data?.scheme in setOf("http", "https")) browserPage = intent.data
            if (intent.action == Intent.ACTION_OPEN_DOCUMENT) picker = intent
            // MainActivity is single-task: the running one gets the intent.
            if (intent.component?.className == MainActivity::class.java.name) main.newIntent(intent)
        }
    }

    /** [block] done while the user is in another app: the activity stops, then comes back to the front. */
    private fun away(block: () -> Unit) {
        main.topActivityResumed(false).pause().stop()
        try {
            block()
        } finally {
            main.restart().resume().topActivityResumed(true)
        }
    }

    /** The user turns on Mika's accessibility service in the system settings, and the system connects it. */
    private fun accessibilityOn() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, PermissionCommands.accessibilityService(app.packageName))
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        val service = Robolectric.buildService(ScreenAccessibility::class.java).create().get()
        ScreenAccessibility::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    }

    /**
     * A system switch the phone setup reads: developer (options), usb or wireless (debugging). With
     * wireless debugging on, the stand-in adbd listens, and the pairing dialog's code and port are printed.
     */
    private fun switch(name: String, on: Boolean) {
        val key = mapOf("developer" to Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, "usb" to Settings.Global.ADB_ENABLED, "wireless" to "adb_wifi_enabled")[name]
            ?: error("no switch $name (developer, usb, wireless)")
        Settings.Global.putInt(app.contentResolver, key, if (on) 1 else 0)
        if (name != "wireless") return
        adbd?.close()
        val code = "%06d".format(Random.nextInt(1_000_000))
        adbd = if (!on) null else AdbdStandIn(code).also {
            println("wireless debugging: ${it.host}:${it.connectPort}; pairing code $code at ${it.host}:${it.pairingPort} (\$CODE, \$PORT)")
            names += mapOf("CODE" to code, "PORT" to "${it.pairingPort}")
        }
    }

    /**
     * Opens the page the app handed to a browser (waiting up to 10 s for one) as a browser would, following
     * redirects, while the app's main thread goes on; the final status and address.
     */
    private fun browse(): String {
        runCatching { rule.waitUntil(10_000) { android(); browserPage != null } }
        val page = browserPage ?: error("no page was handed to a browser")
        browserPage = null
        var result: String? = null
        away {
            thread {
                result = runCatching {
                    OkHttpClient().newCall(Request.Builder().url(page.toString()).build()).execute().use { "${it.code} ${it.request.url}" }
                }.getOrElse { it.toString() }
            }
            while (result == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
        return result!!
    }

    /** The user picks [file] in the system file picker the app opened, which hands it back to the app. */
    private fun pick(file: File) {
        val request = picker ?: error("no file picker is open")
        require(file.isFile) { "no file ${file.path}" }
        picker = null
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
    }

    /** A second passes, for the main looper's clock too (it moves only when told). */
    private fun aSecond() {
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * The first (or [nth]) visible node that [matchers] pick, trying them in turn: in the topmost window (an open dialog
     * covers the screen) before the others, and a button before a text field that shows the same words.
     */
    private fun node(vararg matchers: SemanticsMatcher, nth: Int = 1): SemanticsNodeInteraction {
        val top = rule.onAllNodes(isRoot()).fetchSemanticsNodes().last().layoutInfo
        fun onTop(node: SemanticsNode) = generateSequence(node) { it.parent }.last().layoutInfo === top
        fun button(node: SemanticsNode) = SemanticsActions.SetText !in node.config
        val any: (SemanticsNode) -> Boolean = { true }
        for (window in listOf(::onTop, any)) for (matcher in matchers) for (kind in listOf(::button, any)) {
            val all = rule.onAllNodes(matcher)
            val i = all.fetchSemanticsNodes().withIndex().filter { (_, it) -> visible(it) && window(it) && kind(it) }.getOrNull(nth - 1)?.index
            if (i != null) return all[i]
        }
        error("nothing on screen matches")
    }

    /** Laid out with a size and not beside the window (a closed drawer); scrolled-off content counts. */
    private fun visible(node: SemanticsNode) = node.size.width > 0 && node.size.height > 0 &&
        node.positionInWindow.x.let { it + node.size.width > 0 && it < activity.window.decorView.width }

    /** Prints the screen's text: [buttons] in brackets, text fields as hint: "value"; a new toast first. */
    private fun show() {
        ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("toast: $it") }
        fun list(node: SemanticsNode) {
            val c = node.config
            val text = (c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + c.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
                .filter { it.isNotBlank() }.joinToString(" ")
            val field = c.getOrNull(SemanticsProperties.EditableText)
            if (visible(node)) when {
                field != null -> println("$text: \"$field\"")
                c.contains(SemanticsActions.OnClick) && text.isNotEmpty() -> println("[$text]")
                text.isNotEmpty() -> println(text)
            }
            node.children.forEach { list(it) }
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, root -> if (i > 0) println("-- dialog --"); list(root) }
    }

    /** Draws the activity's window, and an open dialog over it, into a PNG. */
    private fun shot(file: File) = rule.runOnUiThread {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.path}")
    }

    companion object {
        private const val COMMANDS = "mika.start.commands"

        @JvmStatic
        fun main(args: Array<String>) {
            if (args.isNotEmpty()) System.setProperty(COMMANDS, args.joinToString("\n"))
            // Windows draw when they are invalidated, as on a device (Robolectric's own switch; left off, a
            // Compose layout asked for by invalidate() alone never runs, and a dialog with a text field
            // at this screen width never gets idle).
            System.setProperty("robolectric.useRealDrawTraversals", "true")
            val result = JUnitCore.runClasses(AppDriver::class.java)
            result.failures.forEach { System.err.println(it.message) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * On a phone the screens' coroutines resume on the main thread; under the compose test rule they resume on
 * the worker that woke them, which has no looper: a toast made there (a sent attachment that is gone) takes the main one.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}
