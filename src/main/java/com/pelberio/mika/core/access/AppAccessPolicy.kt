package com.pelberio.mika.core.access

/** The App Access settings as the screen port reads them. */
interface AppAccessPolicy {
    fun current(): AppAccessState

    companion object {
        /** Blocks nothing: for screens that are not the phone's. */
        val ALLOW: AppAccessPolicy = object : AppAccessPolicy {
            private val state = AppAccessState()
            override fun current() = state
        }
    }
}
