/*
 * Adapts ChatViewModel.runningGoal into a plain function from a String to a nullable String.
 */
package com.pelberio.mika.ui

private class ChatWithDrawerRunningGoal(
    private val receiver: ChatViewModel,
) : (String) -> String? {
  override fun invoke(p0: String): String? =
      receiver.runningGoal(p0)
}
