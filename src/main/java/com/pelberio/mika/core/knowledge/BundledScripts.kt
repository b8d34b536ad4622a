package com.pelberio.mika.core.knowledge

/** A script of a bundled skill, and whether it can run here ([reason] when not). */
data class ScriptEntry(val file: String, val runnable: Boolean, val reason: String? = null)

/** The bundled skills' scripts as the sandbox has them. */
interface BundledScripts {
    /** The scripts are in place and checked. */
    fun ready(): Boolean

    /** The run offers a tool that runs them. */
    fun offered(): Boolean

    /** The scripts under [source] (a skill's folder in the sandbox). */
    fun scripts(source: String): List<ScriptEntry>
}
