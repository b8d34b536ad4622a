/*
 * No-argument callback that closes the kept page through the held CardActions.
 */
package com.pelberio.mika.capsule

internal class KeptCardCloseAction(
    private val actions: CardActions,
) : () -> Unit {
    override fun invoke() {
        actions.closeKeptPage()
    }
}
