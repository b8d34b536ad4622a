package com.pelberio.mika.core.model

import java.util.UUID

/** The id a provider may use to group requests of one conversation (e.g. for cache routing). */
class ModelSession private constructor(val id: String) {
    companion object {
        fun fresh() = ModelSession(UUID.randomUUID().toString())
        fun of(id: String) = ModelSession(id)
    }
}

/** The identity headers Mika sends with every model request. */
object ClientHeaders {
    fun of(userAgent: String, sessionHeader: String?, session: ModelSession): Map<String, String> =
        buildMap {
            put("User-Agent", userAgent)
            if (!sessionHeader.isNullOrEmpty()) put(sessionHeader, session.id)
        }
}
