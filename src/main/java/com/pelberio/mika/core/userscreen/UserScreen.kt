package com.pelberio.mika.core.userscreen

/**
 * A screen the user shared with a message: the app it showed, when it was taken and its text
 * layer as positioned lines. A [blocked] screen is of an app the user does not share; only its
 * metadata is kept.
 */
data class UserScreen(
    val id: String?,
    val app: String,
    val packageName: String?,
    val takenAt: Long,
    val blocked: Boolean,
    val lines: List<Line>,
) {
    /** One line of text at its position on the screen. */
    data class Line(val x: Int, val y: Int, val text: String)
}

/** Where the shared screens of a conversation are read from. */
interface UserScreenSource {
    /** The screen saved under [id]; null when there is none. */
    suspend fun screen(id: String): UserScreen?

    /** The screenshot of the screen [id]; null when none was kept. */
    suspend fun image(id: String): ByteArray?
}
