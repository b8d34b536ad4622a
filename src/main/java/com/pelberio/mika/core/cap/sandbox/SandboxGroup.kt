package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.int
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The off-screen command sandbox's group key. */
const val SANDBOX = "sandbox"

/**
 * The 1-600 range and 60 s default in this text match DEFAULT_TIMEOUT_SEC and the 1..600 check in
 * SandboxGuard.capTimeout, so change them together.
 */
private const val TIMEOUT =
    "Time limit in seconds, 1-600 (default 60). The command is stopped when it runs out."

/** The sandbox group's tools. */
object SandboxGroup {
    val tools: List<AgentTool> = listOf(RunCommand, ReadFile, WriteFile, SearchFiles, ShareFile)

    /** The timeoutSec parameter of the command tools. */
    internal val timeoutSec = int(TIMEOUT, 1, 600)
}

/** A field of the round's result object. */
internal fun res(r: ToolExecution, k: String): String? =
    (r.content[k] as? JsonPrimitive)?.contentOrNull

/** [r] succeeded — the result's "ok". */
internal fun ok(r: ToolExecution): Boolean = r.content["ok"] == JsonPrimitive(true)

/** A guest-output observation under the sandbox group. */
internal fun output(text: String, place: Place? = null, authored: String? = null): Observation =
    Observation(
        kind = ObsKind.Output,
        text = text,
        source = SANDBOX,
        place = place,
        authored = authored,
    )
