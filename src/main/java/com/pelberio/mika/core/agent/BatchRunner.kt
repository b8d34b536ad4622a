package com.pelberio.mika.core.agent

import com.pelberio.mika.core.access.AppAccessDenied
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal const val DO_STEPS_TOOL = "do_steps"

// Bounds and field names for do_steps plans.
private const val MIN_STEPS = 1
private const val MAX_STEPS = 20
private const val EXPECT = "expect"
private const val EXPECT_GONE = "expect_gone"
private const val EXPECT_APP = "expect_app"
private const val WAIT_STABLE = "wait_stable"
private const val TIMEOUT_S = "timeout_s"
/**
 * 1500 ms is 1.5 s.
 */
private const val SETTLE_MS = 1500L
private const val EXPECT_MAX = 200

/** Whether [code] is an app-access denial. */
internal fun appAccessDenied(code: String): Boolean = AppAccessDenied.isAppAccessCode(code)

/**
 * These are the tool and its args plus the five expectation and wait fields above.
 */
internal val STEP_FIELDS = setOf(
    "tool", "args", EXPECT, EXPECT_GONE, EXPECT_APP, WAIT_STABLE, TIMEOUT_S,
)

/** The `kind` of [c]'s `effect` object, if present. */
internal fun effectKind(c: JsonObject): String? =
    c["effect"]?.let { it as? JsonObject }?.get("kind")?.let { it as? JsonPrimitive }?.contentOrNull
