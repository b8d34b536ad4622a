/*
 * Builds a scoped suspend lambda that calls SelfCheckTargetActivity.finishAll when invoked.
 */
package com.pelberio.mika.selfcheck

import kotlinx.coroutines.CoroutineScope

internal fun finishTargetOpen(): suspend CoroutineScope.() -> Unit = { SelfCheckTargetActivity.finishAll() }
