package com.pelberio.mika.core.visual

/** A coarse grid of a screen frame. */
class FrameGrid
