package com.pelberio.mika.core.userscreen

/** A screen the user is about to share: its [jpeg], its text layer and the apps it showed. */
class CapturedScreen(val jpeg: ByteArray, val screen: UserScreen, val sourcePackages: List<String>)
