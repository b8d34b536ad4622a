/*
 * The drawer calls suspend until the drawer settles at Open, so this must run inside a coroutine.
 */
package com.pelberio.mika.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue

// 打开抽屉。无动画模式用 snapTo 直接到位。
private suspend fun openChatWithDrawer(reduceMotion: Boolean, drawer: DrawerState) {
  if (reduceMotion) drawer.snapTo(DrawerValue.Open) else drawer.open()
}
