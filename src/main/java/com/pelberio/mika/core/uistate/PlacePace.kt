package com.pelberio.mika.core.uistate

/** How carefully a place (app screen or site) is worked. */
enum class PlacePace { NORMAL, CAREFUL }
