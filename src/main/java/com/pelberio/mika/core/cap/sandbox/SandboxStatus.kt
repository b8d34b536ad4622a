package com.pelberio.mika.core.cap.sandbox

import kotlinx.serialization.json.JsonObject

/** Where the sandbox runtime stands. */
sealed class SandboxStatus {
    object NotInstalled : SandboxStatus()
    data class Installing(val percent: Int) : SandboxStatus()
    data class Ready(val network: Boolean, val arch: String, val baseVersion: String) : SandboxStatus()
    data class Broken(val reason: String) : SandboxStatus()
    data class Unsupported(val reason: String) : SandboxStatus()
}

/** One finished guest command: [output] is its UTF-8 output, [truncated] the bytes dropped past the kept head. */
data class CommandResult(
    val exitCode: Int,
    val timedOut: Boolean,
    val oomKilled: Boolean,
    val durationMs: Long,
    val output: String,
    val truncated: Long,
    val network: Boolean,
)

/** Runs the phone commands a guest command asks for through the bridge. */
fun interface PhoneCommandHandler {
    suspend fun execute(name: String, args: JsonObject): JsonObject
}
