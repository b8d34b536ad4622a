package com.pelberio.mika.selfcheck

// Reads the page back and checks that the clicked label shows up in its text.
internal fun clickedTextShown(w: AndroidSelfCheck.Web, clickedText: String): suspend () -> Boolean =
    { SelfCheckText.contains(w.screen.readPage(4000, 0, false).text, clickedText) }
