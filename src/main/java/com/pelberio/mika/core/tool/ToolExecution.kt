package com.pelberio.mika.core.tool

import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** The result of one tool call: the JSON the model reads, plus what the run does with it. */
class ToolExecution(
    val content: JsonObject,
    val outcome: Outcome? = null,
    val observations: List<Observation> = emptyList(),
    /** PNG images to show the model with the result. */
    val images: List<ByteArray> = emptyList(),
    /** The recall id of each of [images], where they are earlier screens. */
    val imageRecallIds: List<Int> = emptyList(),
    val imageIds: List<Int> = emptyList(),
    /** Whether the screen changed; null when unknown. */
    val changed: Boolean? = null,
    val frame: ByteArray? = null,
    val image: ByteArray? = null,
    val screenElements: JsonArray? = null,
    val place: Place? = null,
    val waitMs: Long = 0,
    private val ownRecord: JsonObject? = null,
) {
    /** The content as the run's record keeps it: the content itself unless a record of its own was given. */
    val record: JsonObject get() = ownRecord ?: content

    /** This result with another [content], [waitMs] or [record]. */
    fun with(content: JsonObject = this.content, waitMs: Long = this.waitMs, record: JsonObject? = ownRecord) =
        ToolExecution(content, outcome, observations, images, imageRecallIds, imageIds, changed, frame, image,
            screenElements, place, waitMs, record)
}
