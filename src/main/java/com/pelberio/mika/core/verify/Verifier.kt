package com.pelberio.mika.core.verify

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.parseArgs
import com.pelberio.mika.core.tool.str
import java.nio.ByteBuffer
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** A verifier's judgement of a finished task. */
enum class Verdict(val wire: String) { Pass("pass"), Fail("fail"), CannotVerify("cannot_verify") }

/** How the verifier judged each criterion: [status] met, not_met or unknown, with the evidence [quote]. */
data class CriterionCheck(val criterion: String, val status: String, val quote: String?)

data class Verification(
    val verdict: Verdict,
    val reason: String,
    /** What the answer claims that the evidence does not show. */
    val notFound: List<String> = emptyList(),
    /** Which evidence the verdict rests on ("ledger", "screen"). */
    val groundedBy: String? = null,
    val checks: List<CriterionCheck> = emptyList(),
)

/** What a finished task must show, to be checked one by one. */
object Criteria {
    fun of(goal: String, outward: Boolean): List<String> = listOfNotNull(
        "The answer responds to the task: $goal",
        "Every fact in the answer appears in the evidence.",
        if (outward) "What the task asks to be done was really done, as the evidence shows, not only described." else null,
    )
}

/**
 * Has [model] read a finished task against the run's evidence and judge it through one
 * `verdict` call; a reply without one cannot verify.
 */
class Verifier(private val model: ChatModel) {
    /** A screen image is asked for only when the model can see it. */
    val wantsImage: Boolean get() = model.capabilities.vision

    suspend fun verify(goal: String, criteria: List<String>, answer: String, view: Evidence, earlierGoals: List<String>): Verification {
        val evidence = view.ledger.all.joinToString("\n") { "[step ${it.step} ${it.tool}] ${it.observation.text}" }.ifEmpty { "(none)" }
        val text = buildString {
            if (earlierGoals.isNotEmpty()) append("Earlier tasks of this conversation:\n${earlierGoals.joinToString("\n")}\n\n")
            append("Task: $goal\nToday: ${view.today}\n\nCriteria:\n")
            criteria.forEach { append("- ").append(it).append('\n') }
            append("\nEvidence:\n$evidence\n\nAnswer:\n$answer")
        }
        val parts = listOfNotNull(Part.Text(text),
            view.image?.takeIf { wantsImage }?.let { png ->
                // A PNG's width and height are the first two fields of its IHDR chunk.
                val (w, h) = if (png.size >= 24) ByteBuffer.wrap(png, 16, 8).let { it.int to it.int } else 0 to 0
                Part.Image(Base64.getEncoder().encodeToString(png), "image/png", w, h)
            })
        val reply = model.complete(Prompts.role("verifier"), listOf(Message(Role.User, parts, Author.User)), listOf(VERDICT.spec()))
        val call = reply.parts.filterIsInstance<Part.ToolCall>().firstOrNull { it.name == VERDICT.name }
            ?: return Verification(Verdict.CannotVerify, "no verdict")
        val o = runCatching { parseArgs(call.argsJson) }.getOrNull() ?: return Verification(Verdict.CannotVerify, "no verdict")
        val verdict = Verdict.entries.firstOrNull { it.wire == o.argStr("verdict") } ?: Verdict.CannotVerify
        return Verification(
            verdict,
            o.argStr("reason").orEmpty(),
            (o["not_found"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
            o.argStr("grounded_by"),
            (o["checks"] as? JsonArray).orEmpty().mapNotNull { c ->
                val check = c as? JsonObject ?: return@mapNotNull null
                CriterionCheck(check.argStr("criterion") ?: return@mapNotNull null, check.argStr("status") ?: "unknown", check.argStr("quote"))
            },
        )
    }

    private companion object {
        val VERDICT = ToolDef("verdict", "Give the verdict on the finished task.", mapOf(
            "verdict" to str("pass, fail, or cannot_verify when the evidence does not settle it.", Verdict.entries.map { it.wire }),
            "reason" to str("Why, in one or two sentences."),
            "not_found" to buildJsonObject {
                put("type", "array"); put("description", "Claims of the answer the evidence does not show.")
                put("items", buildJsonObject { put("type", "string") })
            },
            "grounded_by" to str("What the verdict rests on: ledger or screen."),
            "checks" to buildJsonObject {
                put("type", "array"); put("description", "One entry per criterion.")
                put("items", buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("criterion", str("The criterion.")); put("status", str("met, not_met or unknown."))
                        put("quote", str("The evidence that shows it."))
                    })
                })
            },
        ), listOf("verdict", "reason"))
    }
}
