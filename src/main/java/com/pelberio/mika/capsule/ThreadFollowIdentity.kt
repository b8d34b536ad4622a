/*
 * Suspend identity on Boolean that returns its argument unchanged.
 */
package com.pelberio.mika.capsule

private class ThreadFollowIdentity : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = value
}
