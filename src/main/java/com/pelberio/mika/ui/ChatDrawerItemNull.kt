/*
 * A content-type function that gives every drawer conversation the same null type.
 */
package com.pelberio.mika.ui

private object ChatDrawerItemNull : (DrawerConversation) -> Nothing? {
  override fun invoke(item: DrawerConversation): Nothing? = null
}
