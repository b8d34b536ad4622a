/*
 * Adapts a per-item content type function to an index by reading items[i].
 */
package com.pelberio.mika.ui

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) :
    Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        val item = items[i]
        return contentType(item)
    }
}
