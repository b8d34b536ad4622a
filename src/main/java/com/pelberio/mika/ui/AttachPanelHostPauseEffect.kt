/*
 * Supplies the pause-or-dispose result for a lifecycle resume/pause effect; its callback only
 * casts the captured scope to LifecycleOwner.
 */
package com.pelberio.mika.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class AttachPanelHostPauseEffect(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        scope as LifecycleOwner
    }
}
