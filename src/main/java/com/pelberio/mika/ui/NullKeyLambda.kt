/*
 * Key function that returns null for every item it receives.
 */
package com.pelberio.mika.ui

object NullKeyLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
