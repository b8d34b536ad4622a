package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.ModelRole

/** What a model call was for, as usage is booked. */
enum class UsagePurpose {
    Main, Vision, Light;

    companion object {
        fun of(role: ModelRole): UsagePurpose = when (role) {
            ModelRole.Main -> Main
            ModelRole.Vision -> Vision
            ModelRole.Light -> Light
        }
    }
}
