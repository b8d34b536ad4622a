package com.pelberio.mika.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.Stubs
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.TestMic
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start command (build/start.sh): the app as Android starts it, MikaApp and MainActivity from the
 * manifest, under Robolectric, with the stand-ins it reaches; walked by commands given as arguments
 * (one each) or on stdin (one a line): show, tap TEXT, type TEXT, back, wait [TEXT], shot FILE.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class AppDriver {
    private val llm = "http://localhost:${Stubs.port("stubs/llm/llm_stub.py", "--host", "localhost", "--port", "0")}/v1"

    init {
        TestKeyStore.install()
        TestMic.install()
        Stubs.licenseServer()
        val release = File.createTempFile("release", ".json").apply { writeText("""{"tag_name":"v${BuildConfig.VERSION_NAME}"}""") }
        System.setProperty("mika.releases.url", "http://127.0.0.1:${Stubs.port("stubs/releases/server.py", release.path)}/releases/latest")
        println("LLM stand-in: $llm (any key; \$LLM in a command stands for it)")
        println("Relay gateway stand-in: ${Stubs.relayGateway()} (pairing code ${Stubs.RELAY_CODE})")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var toast: String? = null

    @Test
    fun walk() {
        val given = System.getProperty(COMMANDS)
        val lines = given?.lines()?.asSequence() ?: generateSequence { print("> "); System.out.flush(); readLine() }
        for (line in lines) {
            val (word, arg) = line.trim().let { it.substringBefore(' ') to it.substringAfter(' ', "").trim().removeSurrounding("\"").replace("\$LLM", llm) }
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
            "tap" -> node(hasText(arg) or hasContentDescription(arg), hasText(arg, true, true) or hasContentDescription(arg, true, true))
                .apply { runCatching { performScrollTo() } }.performClick()
            "type" -> node(hasSetTextAction() and isFocused(), hasSetTextAction()).performTextReplacement(arg)
            "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            "wait" -> if (arg.isEmpty()) Thread.sleep(1000) else
                rule.waitUntil(30_000) { rule.onAllNodes(hasText(arg, substring = true, ignoreCase = true)).fetchSemanticsNodes().isNotEmpty() }
            "shot" -> shot(File(arg))
            else -> error("unknown command $word (show, tap TEXT, type TEXT, back, wait [TEXT], shot FILE)")
        }
        rule.waitForIdle()
    }

    /** The first visible node that [matchers] pick, trying them in turn. */
    private fun node(vararg matchers: SemanticsMatcher): SemanticsNodeInteraction = matchers.firstNotNullOfOrNull { matcher ->
        val all = rule.onAllNodes(matcher)
        all.fetchSemanticsNodes().indexOfFirst(::visible).takeIf { it >= 0 }?.let { all[it] }
    } ?: error("nothing on screen matches")

    /** Laid out with a size and not beside the window (a closed drawer); scrolled-off content counts. */
    private fun visible(node: SemanticsNode) = node.size.width > 0 && node.size.height > 0 &&
        node.positionInWindow.x.let { it + node.size.width > 0 && it < rule.activity.window.decorView.width }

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
        val view = rule.activity.window.decorView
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
            val result = JUnitCore.runClasses(AppDriver::class.java)
            result.failures.forEach { System.err.println(it.message) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
