package com.pelberio.mika.ui

import androidx.compose.foundation.lazy.LazyListState

/** Scroll the list to the item at [card]; jumps instead of animating when motion is reduced. */
internal suspend fun scrollToCard(reduceMotion: Boolean, listState: LazyListState, card: Int) =
    if (reduceMotion) listState.scrollToItem(card) else listState.animateScrollToItem(card)
