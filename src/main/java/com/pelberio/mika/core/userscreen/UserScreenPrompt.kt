package com.pelberio.mika.core.userscreen

import com.pelberio.mika.core.observation.Untrusted
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** How a quoted user screen reads to the model. */
object UserScreenPrompt {
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    fun time(takenAt: Long, zone: ZoneId): String = TIME.format(Instant.ofEpochMilli(takenAt).atZone(zone))

    /** One line for the quoted screen [id] ([screen] null when it could not be loaded), then [words]. */
    fun said(id: String, screen: UserScreen?, words: String, zone: ZoneId): String =
        listOf(tag(id, screen, zone), words).filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * The detail of a loaded screen: its text layer, or only a notice when it is blocked. [wordsEmpty]: the user
     * sent the screen without words; [canAsk]: view_user_screen can put a question about it to a vision model.
     */
    fun detail(screen: UserScreen, wordsEmpty: Boolean, canAsk: Boolean, zone: ZoneId): String = buildList {
        add("User's screen ${screen.id ?: ""} · ${screen.app} · ${time(screen.takenAt, zone)}".replace("  ", " "))
        if (screen.blocked) {
            add("This app is not shared: its content is not shown. Do not guess it.")
        } else {
            add(Untrusted.wrap(screen.lines.joinToString("\n") { "(${it.x},${it.y}) ${it.text}" }))
            if (canAsk) add("To know more than the text shows, call view_user_screen with this id and a question.")
        }
        if (wordsEmpty) add("The user sent the screen without words: work out from it what they want.")
    }.joinToString("\n")

    /** [text] with each screen quote turned into its one-line tag; [lookup] gives the loaded screens. */
    fun collapse(text: String, lookup: (String) -> UserScreen?, zone: ZoneId): String =
        UserScreenMessage.replace(text) { tag(it, lookup(it), zone) }

    private fun tag(id: String, screen: UserScreen?, zone: ZoneId): String = when {
        screen == null -> "[User's screen $id: could not be loaded]"
        else -> "[User's screen $id · ${screen.app} · ${time(screen.takenAt, zone)}]"
    }
}
