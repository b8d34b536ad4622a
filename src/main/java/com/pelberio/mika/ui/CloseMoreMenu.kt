package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState

/** Close the "more" menu. */
internal fun closeMoreMenu(moreOpen: MutableState<Boolean>) {
    // Only ever writes false, so calling it when already closed changes nothing.
    moreOpen.value = false
}
