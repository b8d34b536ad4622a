package com.pelberio.mika.core.model

/** The bearer credential of a request; [get] with refresh = true asks for a renewed one. */
interface BearerToken {
    val refreshable: Boolean

    suspend fun get(refresh: Boolean): String?

    companion object {
        fun fixed(key: String?): BearerToken = object : BearerToken {
            override val refreshable = false
            override suspend fun get(refresh: Boolean) = key
        }
    }
}
