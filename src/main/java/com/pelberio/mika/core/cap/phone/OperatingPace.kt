package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.uistate.PlacePace
import kotlin.random.Random

/**
 * How fast the agent works the screen: this single choice sets both the pacing of app actions
 * and the typing speed.
 */
enum class OperatingPace {
  /** No waiting and instantaneous typing. */
  FAST,
  /** Human-like pacing and typing with the default limits. */
  STANDARD,
  /** Human-like pacing and typing with the careful limits. */
  HUMAN;

  fun appPacing(random: Random = Random): AppPacing = when (this) {
    FAST -> AppPacing.off
    STANDARD -> AppPacing.human(random)
    HUMAN -> AppPacing.human(random, AppPacing.Limits.CAREFUL)
  }

  /**
   * Typing uses the careful limits on [HUMAN] and on places marked [PlacePace.CAREFUL], except at
   * [FAST], which types instantly.
   */
  fun typing(pace: PlacePace, random: Random = Random): TypingPacing = when {
    this == FAST -> TypingPacing.instant
    // FAST is tested first, so it types instantly even on careful places.
    this == HUMAN || pace == PlacePace.CAREFUL -> TypingPacing.human(random, TypingPacing.Limits.CAREFUL)
    else -> TypingPacing.human(random)
  }

  companion object {
    val DEFAULT = STANDARD

    /**
     * Trimmed and case-insensitive, so " human " gives HUMAN; null or unknown text gives null.
     */
    fun parse(value: String?): OperatingPace? =
      entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) }
  }
}
