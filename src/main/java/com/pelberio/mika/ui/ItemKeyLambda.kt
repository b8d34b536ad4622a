/*
 * Adapts a per-item key function to an index by reading items[i].
 */
package com.pelberio.mika.ui

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) :
    Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        val item = items[i]
        return key(item)
    }
}
