package com.pelberio.mika.ui

import com.pelberio.mika.core.agent.AttachmentLines

/** A sent message read back into the files it carried and the words typed with them. */
object AttachmentMessage {
    /** One attached file: its sandbox [path] and size label. */
    data class Item(val path: String, val size: String)

    class Parsed(val items: List<Item>, val words: String) {
        val hasAttachments: Boolean get() = items.isNotEmpty()
    }

    fun parse(text: String): Parsed = AttachmentLines.parse(text).let { p ->
        Parsed(p.files.map { (path, size) -> Item(path, size) }, p.words)
    }
}
