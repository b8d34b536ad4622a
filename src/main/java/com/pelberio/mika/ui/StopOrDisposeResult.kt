package com.pelberio.mika.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/** Stop-or-dispose result that does no work when the effect stops or is disposed. */
internal fun LifecycleStartStopEffectScope.emptyStopOrDisposeResult(): LifecycleStopOrDisposeEffectResult =
    onStopOrDispose { }
