package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.tool.Verb

/**
 * Picks the model for a step: the [light] model for plain steps, the [main] model for steps that
 * carry a picture the light model cannot see, right after a recovery, or right after the light
 * model was turned down. [disable] turns the light route off for the rest of the run.
 */
class ModelRouter(private val main: ChatModel, private val light: ChatModel) {
    var active: Boolean = true; private set
    private var troubled = false

    fun isLight(m: ChatModel): Boolean = m === light

    fun pick(ctx: StepContext): ChatModel {
        val useMain = !active || troubled || ctx.recovering || (ctx.hasImage && !light.capabilities.vision)
        troubled = false
        return if (useMain) main else light
    }

    fun disable() { active = false }

    /** The light reply was turned down: the next step goes to the main model. */
    fun noteTrouble() { troubled = true }

    companion object {
        /** Calls that end, hand over or widen the run, and unknown tools, are left to the main model. */
        private val MAIN_VERBS = setOf(
            Verb.EndNotDone, Verb.HandToUser, Verb.AskUser, Verb.RequestConfirmation,
            Verb.SpawnAgent, Verb.MemorySave, Verb.SkillSave,
        )

        fun mainOnly(name: String, verb: Verb?): Boolean = verb == null || verb in MAIN_VERBS
    }
}
