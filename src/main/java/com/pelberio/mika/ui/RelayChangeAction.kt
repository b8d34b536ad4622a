/*
 * Runs the given suspend action directly in the caller's coroutine.
 */
package com.pelberio.mika.ui

internal suspend fun changeAction(action: suspend () -> Unit) {
    action()
}
