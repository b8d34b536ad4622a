package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.core.userscreen.UserScreenPrompt
import com.pelberio.mika.core.userscreen.UserScreenSource
import java.time.ZoneId
import java.util.concurrent.CancellationException

// Turns messages that quote the user's screen into what the model is given: text, images and a detail block per quoted screen. Screens are loaded from the source here and cached.
class UserScreenTurns(
    private val source: UserScreenSource?,
    private val zone: ZoneId,
    private val seesImages: Boolean,
    private val canAskVision: Boolean,
    private val image: (ByteArray) -> Part.Image,
    // called for every quoted screen that could be loaded.
    private val seen: (UserScreen) -> Unit = {},
) {
    // loaded screens by id. A screen that failed to load is stored as null.
    private val cache = HashMap<String, UserScreen?>()

    class Rendered(
        // what reaches the model's history: one line per quoted screen, the typed words attached to the last one.
        val said: String,
        // images of the quoted screens, empty when the model cannot see.
        val images: List<Part>,
        // a title and a detail text for every quoted screen that could be loaded, never the bytes.
        val details: List<Pair<String, String>>,
        // the typed words alone, without the quotes.
        val words: String,
    )

    // null when the message quotes no screen.
    suspend fun render(raw: String): Rendered? {
        val m = UserScreenMessage.parse(raw)
        if (!m.hasScreen) return null
        // only the screens this message quotes get read.
        val screens = m.screens.map { it to load(it) }
        // seen runs on every render, for each quote, also when the screen came from the cache or
        // is quoted twice.
        screens.forEach { (_, screen) -> screen?.let(seen) }
        // in quoting order, the words after the last screen.
        val said = screens.mapIndexed { i, (id, s) -> UserScreenPrompt.said(id, s, if (i == screens.lastIndex) m.words else "", zone) }.joinToString("\n")
        // the eyes, for whoever sees.
        val images =
            if (!seesImages) emptyList()
            else
                screens
                    .mapNotNull { (id, s) ->
                        // blocked screens, and screens whose image cannot be read, get no image.
                        if (s == null || s.blocked) null else read { source?.image(id) }?.let(image)
                    }
        // every loaded screen's detail. A vision question is offered only for screens that are not blocked.
        val details =
            screens.mapNotNull { (_, s) -> s?.let { "user's screen · ${it.app}" to UserScreenPrompt.detail(it, m.words.isEmpty(), canAskVision && !it.blocked, zone) } }
        return Rendered(said, images, details, m.words)
    }

    // Rewrites every screen quote in turns already in the history to its collapsed form, loading the quoted screens first. Turns without any quote come back unchanged.
    suspend fun collapse(turns: List<Turn>): List<Turn> {
        // Without quotes, the same list comes back and nothing is read.
        if (!turns.any { UserScreenMessage.has(it.userText) || it.steers.any(UserScreenMessage::has) }) return turns
        // distinct, so a screen quoted in several turns or steers is read once.
        val screens = turns.flatMap { listOf(it.userText) + it.steers }.flatMap { UserScreenMessage.parse(it).screens }.distinct()
        // collapseOne only looks in the cache and cannot load, so every quoted screen must be
        // loaded before the rewrite.
        screens.forEach { load(it) }
        return turns.map { it.copy(userText = collapseOne(it.userText), steers = it.steers.map(::collapseOne)) }
    }

    private fun collapseOne(s: String) = UserScreenPrompt.collapse(s, cache::get, zone)

    // the rendered message as plain text: what was said, then every detail. raw itself when it quotes no screen.
    suspend fun asText(raw: String): String {
        val rendered = render(raw) ?: return raw
        // Images are left out; sections are separated by a blank line.
        return (listOf(rendered.said) + rendered.details.map { it.second }).joinToString("\n\n")
    }

    // A screen cached as null reads the same as one never loaded here, so a failed screen is asked
    // of the source again on each call; only loaded screens are really kept.
    private suspend fun load(id: String) = cache[id] ?: read { source?.screen(id) }.also { cache[id] = it }

    // Inline, so the block may call suspend functions of the caller.
    private inline fun <T> read(block: () -> T?): T? = try {
        block()
    } catch (e: CancellationException) {
        // cancellation must propagate instead of reading as "no screen".
        throw e
    } catch (_: Exception) {
        // Any other failure counts as no screen; load then caches it as null.
        null
    }
}
