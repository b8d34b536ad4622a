package com.pelberio.mika.cap.phone.a11y

import com.pelberio.mika.core.userscreen.UserScreen

/** The text of the main screen's app windows, line by line at their places; [packageName] is the top app's. */
data class ScreenRead(val packageName: String?, val lines: List<UserScreen.Line>)
