package com.pelberio.mika.task

import android.content.Context
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.settings.ProviderStore

/** The models a task reaches for, each a fresh client from the saved provider settings. */
class TaskEnvironment(
    val modelFactory: (Context, ModelSession) -> ChatModel?,
    val lightModelFactory: (Context, ModelSession) -> ChatModel?,
    /** The Vision role's model; null when the user set none. */
    val visionModelFactory: (Context, ModelSession) -> ChatModel?,
) {
    companion object {
        fun of(ctx: Context) = TaskEnvironment(
            { c, session -> ProviderStore.get(c).modelFor(ModelRole.Main, session) },
            { c, session -> ProviderStore.get(c).modelFor(ModelRole.Light, session) },
            { c, session -> ProviderStore.get(c).modelFor(ModelRole.Vision, session) },
        )
    }
}
