package com.pelberio.mika.core.uistate

/** The screen tools of one kind of screen (phone, web): their names start with [id]; [routable] ones can be replayed. */
class ScreenFamily(val id: String, val routable: Boolean) {
    /** The name of this family's tool for [verb], e.g. `phone_tap`. */
    fun tool(verb: String): String = "${id}_$verb"
}
