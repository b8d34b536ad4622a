/*
 * A callback on a conversation id that ignores the id and always returns null.
 */
package com.pelberio.mika.ui

private object ChatWithDrawerNoOp : (String) -> Nothing? {
  override fun invoke(id: String): Nothing? = null
}
