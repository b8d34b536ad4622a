package com.pelberio.mika.ui

/**
 * First-run flow as a pure function of what the user has already decided.
 */
object Onboarding {
    // Welcome + Model + Phone.
    const val DOTS = 3

    /**
     * The next step a user who just finished [step] goes on, or null when the
     * flow is done. [next] of Phone is always null because Phone is last.
     */
    fun next(step: OnboardingStep, i: Inputs): OnboardingStep? = when (step) {
        // Welcome always leads to Model, whatever the inputs say.
        OnboardingStep.Welcome -> OnboardingStep.Model
        // This is the same phone check as in start, so a user who skips Welcome still lands on
        // Phone when it applies.
        OnboardingStep.Model ->
            if (i.phoneNeeded && !i.phoneGuideSeen) OnboardingStep.Phone
            else null
        OnboardingStep.Phone -> null
    }

    /** Where the flow starts, or null when there is nothing to show. */
    fun start(i: Inputs): OnboardingStep? =
        if (!i.hasMainModel && !i.modelSetupDone) OnboardingStep.Welcome
        else if (i.phoneNeeded && !i.phoneGuideSeen) OnboardingStep.Phone
        else null

    /** Which dot is lit on a given screen: Welcome 0, Model 1, Phone 2. */
    fun dot(step: OnboardingStep): Int = step.ordinal

    /**
     * start returns Welcome only when hasMainModel and modelSetupDone are both false.
     */
    data class Inputs(
        /** A main LLM is already saved. */
        val hasMainModel: Boolean,
        /** Model setup was completed before. */
        val modelSetupDone: Boolean,
        /** The phone step is needed. */
        val phoneNeeded: Boolean,
        val phoneGuideSeen: Boolean,
    )
}
