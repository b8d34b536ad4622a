package com.pelberio.mika.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.pelberio.mika.core.userscreen.UserScreen

/** A user screen with its thumbnail, if one is available. */
class ShownScreen(val screen: UserScreen, val thumb: ImageBitmap?)
