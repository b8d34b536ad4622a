package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.tool.ToolContext

/** The default per-command time limit, seconds. */
const val DEFAULT_TIMEOUT_SEC = 60

/**
 * 256 KiB is 262_144 bytes; DEFAULT_READ is a quarter of this.
 */
const val MAX_READ_BYTES = 256 * 1024
const val PREPARE_WAIT_MS = 120_000L
private const val DEFAULT_READ = 64 * 1024
/**
 * Long, because 4L * GB is 4_294_967_296, which would overflow Int.
 */
private const val MB = 1024L * 1024
private const val GB = 1024L * MB
private const val MAX_MATCHES = 100
private const val MATCH_TEXT = 300
private const val MAX_SCRIPT_ARGS = 50
private const val MAX_IMAGE = 5L * MB
private const val MAX_WRITE = 1L * MB
private const val SEARCH_FILE_MAX = 8L * MB
private const val MIN_FREE = 500L * MB
/**
 * These limits are stated in HINT_WORKSPACE_BIG as 2 GB and 4 GB. Keep the text in step.
 */
private const val WORKSPACE_WARN = 2L * GB
private const val WORKSPACE_MAX = 4L * GB

private const val HINT_TRUNCATED =
    "The output was clipped to its head and tail. The full output is in fullOutputPath; " +
        "read it with read_file (offset/limit)."
private const val HINT_DROPPED =
    "Only the first 1 MB of output was kept. Write large output to a file instead of printing it."
private const val HINT_KILLED =
    "Killed by the system (out of memory): the system killed the command, most likely for " +
        "lack of memory. Use a lighter approach (smaller inputs, process in parts)."
/**
 * The 600 cap quoted here is the upper bound capTimeout accepts.
 */
private const val HINT_TIMED_OUT =
    "The command hit its time limit and was stopped. Use a larger timeoutSec (up to 600) " +
        "or do less per command."
private const val HINT_WORKSPACE_BIG =
    "The workspace uses more than 2 GB; delete files you no longer need (over 4 GB, writing is refused)."
private const val NOTE_NETWORK_OFF =
    "Network access for the sandbox was turned off since your last sandbox call; commands can " +
        "no longer reach the internet."
private const val NOTE_NETWORK_ON =
    "Network access for the sandbox was turned on since your last sandbox call."
private const val OUTSIDE =
    "Paths must stay inside /workspace (or /opt/mika/skills for reading); links that lead " +
        "outside are refused."

internal val IMAGE_TYPES = mapOf(
    "png" to "image/png",
    "jpg" to "image/jpeg",
    "jpeg" to "image/jpeg",
    "webp" to "image/webp",
)

/**
 * A superset of IMAGE_TYPES, so every image extension also resolves here.
 */
internal val KNOWN_TYPES = IMAGE_TYPES + mapOf(
    "gif" to "image/gif",
    "pdf" to "application/pdf",
    "zip" to "application/zip",
    "gz" to "application/gzip",
    "mp3" to "audio/mpeg",
    "mp4" to "video/mp4",
    "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
)

/** The sandbox tools whose rounds run guest commands: their time counts against the task's budget. */
internal val SANDBOX_COMMANDS = setOf("run_command", "run_bundled_script")

/** The run has a sandbox that is not ruled out on this device (one still to be prepared counts). */
fun sandboxAvailable(ctx: ToolContext): Boolean =
    ctx.sandboxRunner?.status().let { it != null && it !is SandboxStatus.Unsupported }
