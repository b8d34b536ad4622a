package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.ScreenCheck
import com.pelberio.mika.core.uistate.ScreenFacts
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** The page's structured digest, which the page script builds. */
object PageDigest {
    /** Most text blocks the page script puts in one digest. */
    private const val MAX_BLOCKS = 600

    /** The options object handed to the page script's `startDigest`, as a JavaScript literal. */
    const val scriptOptions: String = "{\"maxBlocks\":$MAX_BLOCKS}"

    /** Below this many characters a rendered page counts as thin. */
    private const val THIN_CHARS = 200

    /** A digest: the page's text blocks ((tag, text)), links ((text, url)), images ((alt, url)). */
    class Digest(
        val url: String,
        val title: String,
        val blocks: List<Pair<String, String>>,
        val links: List<Pair<String, String>>,
        val images: List<Pair<String, String>>,
        val password: Boolean,
        val frames: List<String>,
    )

    class Rendered(val text: String, val links: List<Pair<String, String>>)

    fun parse(o: JsonObject): Digest {
        fun str(x: JsonObject?, k: String) = (x?.get(k) as? JsonPrimitive)?.contentOrNull.orEmpty()
        fun pairs(k: String, a: String, b: String) = (o[k] as? JsonArray).orEmpty().mapNotNull { e ->
            (e as? JsonObject)?.let { str(it, a) to str(it, b) }
        }
        return Digest(
            url = str(o, "url"),
            title = str(o, "title"),
            blocks = pairs("blocks", "tag", "text").filter { it.second.isNotBlank() },
            links = pairs("links", "text", "url"),
            images = pairs("images", "alt", "url"),
            password = (o["password"] as? JsonPrimitive)?.booleanOrNull == true,
            frames = (o["frames"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
        )
    }

    /**
     * The blocks as text, one per line: headings marked with '#', list items with '-'. Unless
     * [unfold], a block repeating the one before it is left out.
     */
    fun render(d: Digest, unfold: Boolean): Rendered {
        val lines = mutableListOf<String>()
        for ((tag, text) in d.blocks) {
            val line = when {
                tag.length == 2 && tag[0] == 'h' && tag[1].isDigit() -> "#".repeat(tag[1] - '0') + " " + text
                tag == "li" -> "- $text"
                else -> text
            }
            // A block whose text ends the line before it, after a space, is that block's nested
            // child (a p in an li, for example); a line that merely ends in the same letters is not.
            val last = lines.lastOrNull()
            if (!unfold && last != null && (last == text || last.endsWith(" $text"))) continue
            lines += line
        }
        return Rendered(lines.joinToString("\n"), d.links)
    }

    /** The digest as facts for the barrier check. */
    fun barrierFacts(d: Digest, status: Int?, host: String?): WebFacts = WebFacts(
        screen = ScreenFacts(
            packageName = host,
            contentAvailable = d.blocks.isNotEmpty(),
            meaningfulCount = d.blocks.size,
            unstable = false,
            windowTitles = listOf(d.title).filter { it.isNotBlank() },
            contentDescriptions = d.blocks.map { it.second },
            passwordField = d.password,
        ),
        httpErrorStatus = status,
        childFrameUrls = d.frames,
        expectedHost = host,
    )

    /** How usable the read is: an HTTP error, an empty or thin page, or null for a normal page. */
    @Suppress("UNUSED_PARAMETER")
    fun quality(d: Digest, rendered: Rendered, barrier: ScreenCheck, status: Int?): String? = when {
        status != null && status >= 400 -> "http_error"
        rendered.text.isBlank() -> "empty"
        rendered.text.length < THIN_CHARS -> "thin"
        else -> null
    }
}
