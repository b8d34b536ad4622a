package com.pelberio.mika.core.agent

import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.verify.AnswerSource
import com.pelberio.mika.core.verify.AnswerSources
import com.pelberio.mika.core.verify.Criteria
import com.pelberio.mika.core.verify.Grounding
import com.pelberio.mika.core.verify.Verdict
import com.pelberio.mika.core.verify.Verification
import com.pelberio.mika.core.verify.Verifier
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Ground an answer, then verify it. */
internal class AnswerReview(
    private val tools: ToolDispatcher,      // hands over the run's evidence
    private val verifier: Verifier?,        // may be null; grounding alone decides then
    private val emit: (RunEvent) -> Unit,   // the run's event stream
    private val now: () -> Long,            // the trajectory's clock
) {
    /**
     * Builds the answer's sources from the run's evidence, without reviewing the answer.
     */
    suspend fun sourcesOnly(goal: String, answer: String, media: Map<Int, List<Int>>): List<AnswerSource> {
        // Only the ledger feeds the sources, so no screen image is requested.
        val evidence = tools.evidence(readImage = false)
        return AnswerSources.of(evidence.ledger, goal, answer, media)
    }

    /**
     * Ground the answer against what the run really saw, and — when it acted on the device, or
     * left something on screen unread, or its grounding failed — have the verifier read the
     * finished work. A run that never acted is not reviewed at all. Otherwise sources are built
     * either way, from the same ledger: the rule decides *whether* to verify, never *what the
     * sources are*.
     */
    @Suppress("LongParameterList")
    suspend fun review(
        goal: String, answer: String, step: Int,
        facts: ReviewFacts,
        earlierGoals: List<String>,
        media: Map<Int, List<Int>>,
        verifying: () -> Unit, // called just before the verifier runs
    ): Review {
        // A run that never acted gets no sources and both flags false.
        if (!facts.acted) return Review(reviewed = false, verified = false)
        val evidence = tools.evidence(readImage = false)
        // Sources are built before deciding whether to verify, so every later outcome carries the
        // same list.
        val sources = AnswerSources.of(evidence.ledger, goal, answer, media)
        // Claims are checked only against the ledger entries picked for this goal and answer.
        val grounding = Grounding.check(
            goal = goal,
            answer = answer,
            contexts = evidence.sources(evidence.ledger.forAnswer(goal, answer)),
            today = evidence.today,
        )
        // Repeated unmatched claims collapse to one gap each.
        val gaps = grounding.unmatched.map { it.text }.distinct()
        // Verification is worth it after an outward act or an unread change; grounding gaps
        // alone also call for it.
        val worth = facts.outward || facts.unreadChange
        // This is emitted before any early return, so every acted run logs exactly one
        // AnswerCheck.
        emit(RunEvent.AnswerCheck(now(), step, grounding.claims.size, gaps.map { detail(it) }, worth))
        if (!worth && gaps.isEmpty()) {
            // Gaps are empty here, so both flags reduce to "grounding found at least one claim".
            // An answer with no claims is neither reviewed nor verified.
            return Review(gaps = emptyList(), sources = sources, reviewed = gaps.isEmpty() && grounding.claims.isNotEmpty(), verified = gaps.isEmpty() && grounding.claims.isNotEmpty())
        }
        // Without a verifier, any gap still counts as reviewed, but only a gap-free answer with
        // claims counts as verified.
        val verifier = this.verifier ?: return Review(gaps = gaps, sources = sources, reviewed = (gaps.isEmpty() && grounding.claims.isNotEmpty()) || gaps.isNotEmpty(), verified = gaps.isEmpty() && grounding.claims.isNotEmpty())

        verifying()
        // This is a second, fresh view, with an image only if the verifier asks for one.
        val view = tools.evidence(verifier.wantsImage)
        // The criteria depend on whether the run acted outward.
        val criteria = Criteria.of(goal, facts.outward)
        val verification = verifier.verify(goal, criteria, answer, view, earlierGoals)
        // The verdict detail is serialized to JSON text, then redacted and clipped like the gaps.
        emit(RunEvent.Verifier(now(), verification.verdict.wire, RunEvent.clip(Redactor.text(detailOf(verification).toString())), step))
        return when (verification.verdict) {
            // A pass drops the grounding gaps, and both flags default to true.
            Verdict.Pass -> Review(sources = sources, verdict = verification.verdict)
            // A blank reason adds no objection, and the grounding gaps are kept.
            Verdict.Fail -> Review(gaps = gaps, objections = listOf(verification.reason).filter { it.isNotBlank() }, sources = sources, reviewed = true, verified = false, verdict = verification.verdict)
            // What the verifier could not find joins the grounding gaps, without duplicates. Its
            // reason becomes the note.
            Verdict.CannotVerify -> Review(gaps = (gaps + verification.notFound).distinct(), sources = sources, reviewed = true, verified = false, verdict = verification.verdict, note = verification.reason)
        }
    }

    /**
     * Outcome of a review: what stays unconfirmed, the answer's sources, and the verifier's
     * verdict if one ran.
     */
    internal class Review(
        val gaps: List<String> = emptyList(),
        val objections: List<String> = emptyList(),
        val sources: List<AnswerSource> = emptyList(),
        val reviewed: Boolean = true,
        val verified: Boolean = true,
        val note: String? = null,
        val verdict: Verdict? = null,
    ) {
        /**
         * Gaps come first, then objections, each kept once in first-seen order.
         */
        val unconfirmed: List<String>
            get() = (gaps + objections).distinct()
    }

    /**
     * A grounding gap, redacted and clipped for the event stream.
     */
    private fun detail(text: String): String = RunEvent.clip(Redactor.text(text))

    /**
     * The optional fields are left out when null or empty rather than written as null.
     */
    private fun detailOf(verification: Verification): JsonObject = buildJsonObject {
        put("reason", verification.reason)
        verification.groundedBy?.let { put("groundedBy", it) }
        if (verification.notFound.isNotEmpty()) put("notFound", JsonArray(verification.notFound.map { JsonPrimitive(it) }))
        put("checks", JsonArray(verification.checks.map { check ->
            buildJsonObject {
                put("criterion", check.criterion)
                put("status", check.status)
                check.quote?.let { put("quote", it) }
            }
        }))
    }
}
