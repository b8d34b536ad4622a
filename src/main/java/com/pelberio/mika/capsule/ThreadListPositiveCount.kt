/*
 * Suspend predicate that is true only for counts above zero.
 */
package com.pelberio.mika.capsule

private class ThreadListPositiveCount : suspend (Int) -> Boolean {
    override suspend fun invoke(count: Int): Boolean = count > 0
}
