package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/** 导航栈通过 Saver 在重建后恢复。 */
@Composable
fun rememberNavStack(): NavStack = rememberSaveable(saver = NavStack.Saver) { NavStack() }
