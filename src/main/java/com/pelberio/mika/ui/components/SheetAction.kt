package com.pelberio.mika.ui.components

/** One row in a confirm bottom-sheet: a label, an optional destructive (red) style, and a click. */
class SheetAction(val label: String, val destructive: Boolean = false, val onClick: () -> Unit)
