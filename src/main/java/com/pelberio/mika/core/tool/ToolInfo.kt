package com.pelberio.mika.core.tool

/** What the dispatcher, the index and the UI know of a tool without running it. */
interface ToolInfo {
    val name: String
    val verb: Verb?
    val batchable: Boolean
    val label: String?
    val routable: Boolean
    val capability: String?
}
