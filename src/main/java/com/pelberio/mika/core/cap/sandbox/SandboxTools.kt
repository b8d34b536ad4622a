/*
 * Defines the sandbox tools that run shell commands and read, write, search and share workspace
 * files through the run's SandboxPort, plus the limits and helpers they share. Each execute takes
 * the port from ctx.sandboxRunner with `!!` and maps a guest path through hostRoot to a host
 * directory plus a relative path inside it. File I/O then runs on Dispatchers.IO inside
 * port.tree.shared. A SandboxError from the port or the file gate becomes a failure result through
 * refused. RunCommand also clips its output, saves the full text when clipped, adds hints, and
 * reports durationMs and ok, which SandboxGuard reads to keep its budget and failure streak.
 */
package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.workspace.SandboxError
import com.pelberio.mika.core.workspace.SandboxPaths
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The default per-command time limit, seconds. */
const val DEFAULT_TIMEOUT_SEC = 60

/**
 * Upper bound of read_file's limit argument; a larger limit is rejected by the argument schema.
 */
const val MAX_READ_BYTES = 256 * 1024
/**
 * RunCommand waits this long (120 s) for the sandbox to be Ready before answering
 * sandbox_not_ready.
 */
const val PREPARE_WAIT_MS = 120_000L
private const val DEFAULT_READ = 64 * 1024
/**
 * Binary units: MB is 1,048,576 bytes, so MAX_WRITE allows 1,048,576 UTF-8 bytes.
 */
private const val MB = 1024L * 1024
private const val GB = 1024L * MB
/**
 * search_files keeps at most this many matches and cuts each matched line to MATCH_TEXT
 * characters.
 */
private const val MAX_MATCHES = 100
private const val MATCH_TEXT = 300
private const val MAX_SCRIPT_ARGS = 50
private const val MAX_IMAGE = 5L * MB
private const val MAX_WRITE = 1L * MB
/**
 * Files larger than this are left out of the search walk.
 */
private const val SEARCH_FILE_MAX = 8L * MB
/**
 * run_command is refused outright while the host volume has less free space than this.
 */
private const val MIN_FREE = 500L * MB
/**
 * Above WORKSPACE_WARN a run_command result gets HINT_WORKSPACE_BIG. Above WORKSPACE_MAX
 * write_file is refused; both compare the workspace's size before the command or write.
 */
private const val WORKSPACE_WARN = 2L * GB
private const val WORKSPACE_MAX = 4L * GB

/**
 * Added only when clip shortened the output and the full text was saved to fullOutputPath.
 */
private const val HINT_TRUNCATED =
    "The output was clipped to its head and tail. The full output is in fullOutputPath; " +
        "read it with read_file (offset/limit)."
/**
 * Added when the result's truncated count is above zero.
 */
private const val HINT_DROPPED =
    "Only the first 1 MB of output was kept. Write large output to a file instead of printing it."
private const val HINT_KILLED =
    "Killed by the system (out of memory): the system killed the command, most likely for " +
        "lack of memory. Use a lighter approach (smaller inputs, process in parts)."
private const val HINT_TIMED_OUT =
    "The command hit its time limit and was stopped. Use a larger timeoutSec (up to 600) " +
        "or do less per command."
private const val HINT_WORKSPACE_BIG =
    "The workspace uses more than 2 GB; delete files you no longer need (over 4 GB, writing is refused)."
/**
 * networkNote picks one of these two notes only when the network mode differs from the previous
 * sandbox command of the same context.
 */
private const val NOTE_NETWORK_OFF =
    "Network access for the sandbox was turned off since your last sandbox call; commands can " +
        "no longer reach the internet."
private const val NOTE_NETWORK_ON =
    "Network access for the sandbox was turned on since your last sandbox call."
/**
 * refused appends this to path_outside_workspace messages; `outside` uses it as its whole message.
 */
private const val OUTSIDE =
    "Paths must stay inside /workspace (or /opt/mika/skills for reading); links that lead " +
        "outside are refused."

/**
 * Keys are file extensions without the dot, values MIME types.
 */
internal val IMAGE_TYPES = mapOf(
    "png" to "image/png",
    "jpg" to "image/jpeg",
    "jpeg" to "image/jpeg",
    "webp" to "image/webp",
)

/**
 * The image map plus further types; no key appears in both maps.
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

/** Characters of a command's output shown in its result: the head and tail halves of it. */
private const val SHOWN_OUTPUT = 16_000

/** The run's workspace: its conversation's. */
private val ToolContext.workspace: String
    get() = config.conversationId ?: config.runSpec?.threadId ?: config.runSpec?.id?.value.orEmpty()

/** A refusal of the sandbox or its file gate, as the model reads it. */
private fun refused(e: SandboxError): ToolExecution =
    fail(e.code, if (e.code == "path_outside_workspace") "${e.message} $OUTSIDE" else e.message, e.recoverable)

/** The host directory and path inside it behind the guest path [path]; null when it may not be reached. */
private fun hostRoot(port: SandboxPort, ctx: ToolContext, path: String, forWrite: Boolean): Pair<java.io.File, String>? =
    SandboxPaths.normalize(path)?.let { port.hostRoot(ctx.workspace, it, forWrite) }

/**
 * A getter, so each use builds a new failure result.
 */
private val outside: ToolExecution get() = fail("path_outside_workspace", OUTSIDE)

/**
 * Weak keys let an entry go once its ToolContext is no longer strongly reachable. WeakHashMap is
 * not thread-safe, so every access synchronizes on it.
 */
private val lastNetwork = WeakHashMap<ToolContext, Boolean>()

/** The note on a network switch since the run's last sandbox command; null when nothing changed. */
private fun networkNote(ctx: ToolContext, network: Boolean): String? {
    // put returns the previous value, so `before` is null on a context's first command.
    val before = synchronized(lastNetwork) { lastNetwork.put(ctx, network) }
    // Example: true then true gives null twice; a following false gives NOTE_NETWORK_OFF; another
    // false gives null again.
    return if (before == null || before == network) null else if (network) NOTE_NETWORK_ON else NOTE_NETWORK_OFF
}

/** [text] cut to its head and tail when longer than [SHOWN_OUTPUT]. */
private fun clip(text: String): String =
    if (text.length <= SHOWN_OUTPUT) text
    else text.take(SHOWN_OUTPUT / 2) + "\n…\n" + text.takeLast(SHOWN_OUTPUT / 2)

/** Runs the run's sandbox-callable tools (the phone's) for a command; null when the run has none. */
private fun phoneHandler(ctx: ToolContext): PhoneCommandHandler? {
    // A tool is callable only if it is an AgentTool flagged sandboxCallable and available for this
    // context; the check is repeated on each guest call.
    fun callable(name: String) = (ctx.tools[name] as? AgentTool)?.takeIf { it.sandboxCallable && it.available(ctx) }
    // With no callable tool at all, runWithPhone receives null.
    if (ctx.tools.names.none { callable(it) != null }) return null
    return PhoneCommandHandler { name, a ->
        val tool = callable(name) ?: return@PhoneCommandHandler fail("unknown_tool", name).content
        try {
            // The guest's arguments are checked against the tool's own def; an ArgError becomes
            // invalid_argument naming the key, while other exceptions propagate.
            tool.execute(Args(tool.def(ctx), a), ctx).content
        } catch (e: ArgError) {
            fail("invalid_argument", "${e.key}: ${e.message}").content
        }
    }
}

/** `run_command`: one shell command in the sandbox, with /workspace as its home. */
object RunCommand : SandboxTool {
    override val verb = Verb.RunCommand
    override val label = "运行命令"
    override val risk = Risk.Write
    override val def = ToolDef(
        "run_command",
        "Run a shell command (sh -c) in the Linux sandbox (set up with ${SANDBOX_PACKAGES.joinToString()}) and get its exit code and output. " +
            "Files live in /workspace, which is kept for this conversation.",
        mapOf(
            "command" to str("The shell command line."),
            "cwd" to str("Directory inside /workspace to run in (default /workspace)."),
            "timeoutSec" to SandboxGroup.timeoutSec,
        ),
        listOf("command"),
    )

    /**
     * Order: wait for readiness, check free space, run, then clip, save and collect hints; a
     * failure in the first three steps returns before anything runs or is saved.
     */
    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val port = ctx.sandboxRunner!!
        val command = args.str("command")!!
        val cwd = args.str("cwd")
        // Validated to 1-600 seconds and converted to milliseconds below, so 60 becomes 60,000 ms.
        val timeoutSec = args.int("timeoutSec", 1, 600) ?: DEFAULT_TIMEOUT_SEC
        val status = port.awaitReady(PREPARE_WAIT_MS)
        // Any status other than Ready fails, and the message includes the status's text.
        if (status !is SandboxStatus.Ready) {
            return fail("sandbox_not_ready", "The sandbox is not ready ($status); try again later.", repair = false)
        }
        if (port.freeBytes() < MIN_FREE) {
            return fail("storage_low", "Less than 500 MB is free on the phone; commands are refused.", repair = false)
        }
        val r = try {
            // The command always runs as `sh -c`; output snapshots passed to onProgress are
            // dropped.
            port.runWithPhone(ctx.workspace, listOf("sh", "-c", command), cwd, timeoutSec * 1000L, {}, phoneHandler(ctx))
        } catch (e: SandboxError) {
            return refused(e)
        }
        // Example: a 20,000-character output becomes its first 8,000 characters, "\n…\n", then its
        // last 8,000.
        val shown = clip(r.output)
        // Only a clipped output is saved; `shown != r.output` holds exactly when clip shortened
        // it.
        val saved = if (shown != r.output) withContext(Dispatchers.IO) { port.saveOutput(ctx.workspace, r.output) } else null
        // Hints keep this order and are joined with spaces. networkNote runs on every command, so
        // the recorded network state is updated even when no note results.
        val hints = listOfNotNull(
            saved?.let { HINT_TRUNCATED },
            HINT_DROPPED.takeIf { r.truncated > 0 },
            HINT_TIMED_OUT.takeIf { r.timedOut },
            HINT_KILLED.takeIf { r.oomKilled },
            HINT_WORKSPACE_BIG.takeIf { withContext(Dispatchers.IO) { port.workspaceBytes(ctx.workspace) } > WORKSPACE_WARN },
            networkNote(ctx, r.network),
        )
        val content = buildJsonObject {
            // ok is false for a nonzero exit code or a timeout; SandboxGuard counts an explicit
            // false toward its failure streak.
            put("ok", r.exitCode == 0 && !r.timedOut)
            put("exitCode", r.exitCode)
            put("durationMs", r.durationMs)
            put("output", shown)
            if (r.timedOut) put("timedOut", true)
            if (saved != null) put("fullOutputPath", saved)
            if (hints.isNotEmpty()) put("hint", hints.joinToString(" "))
        }
        // The observation carries the clipped text, not the full output.
        return ToolExecution(content, observations = listOf(output(shown)))
    }
}

/** `read_file`: part of a file in /workspace or /opt/mika/skills, as text. */
object ReadFile : SandboxTool {
    override val verb: Verb? = null
    override val label = "读取文件"
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe
    override val def = ToolDef(
        "read_file",
        "Read a file of /workspace (or /opt/mika/skills) as text, $DEFAULT_READ bytes from offset unless a limit " +
            "(at most $MAX_READ_BYTES) is given.",
        mapOf(
            "path" to str("The file's path."),
            "offset" to int("Byte to start from (default 0).", 0),
            "limit" to int("Bytes to read.", 1, MAX_READ_BYTES),
        ),
        listOf("path"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val port = ctx.sandboxRunner!!
        // offset may be any non-negative Int; limit defaults to 64 KiB.
        val offset = args.int("offset", 0, Int.MAX_VALUE) ?: 0
        val limit = args.int("limit", 1, MAX_READ_BYTES) ?: DEFAULT_READ
        // A path that does not normalize, or that the port will not map, fails as
        // path_outside_workspace.
        val (root, rel) = hostRoot(port, ctx, args.str("path")!!, forWrite = false) ?: return outside
        val (size, bytes) = try {
            // The file's size and the requested byte window are read under the tree's shared
            // section.
            port.tree.shared { withContext(Dispatchers.IO) { port.files.openRead(root, rel).use { it.size to it.read(offset.toLong(), limit) } } }
        } catch (e: SandboxError) {
            return refused(e)
        }
        // A byte window can start or end inside a multibyte UTF-8 character; those bytes decode as
        // replacement characters.
        val text = bytes.toString(Charsets.UTF_8)
        return ToolExecution(okObj {
            put("size", size)
            put("text", text)
            // Example: size 100,000 with the default limit gives 65,536 bytes and nextOffset
            // 65,536; reading from there returns 34,464 bytes, reaching the size, so nextOffset is
            // omitted.
            if (offset + bytes.size < size) put("nextOffset", offset + bytes.size)
        }, observations = listOf(output(text)))
    }
}

/** `write_file`: writes a text file into /workspace, replacing one that is there. */
object WriteFile : SandboxTool {
    override val verb = Verb.WriteFile
    override val label = "写入文件"
    override val risk = Risk.Write
    override val def = ToolDef(
        "write_file",
        "Write a text file (at most 1 MB) into /workspace, replacing it when it exists.",
        mapOf("path" to str("The file's path in /workspace."), "content" to str("The text to write.")),
        listOf("path", "content"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val port = ctx.sandboxRunner!!
        // An empty content is accepted; the limit counts UTF-8 bytes, not characters.
        val bytes = args.str("content", min = 0)!!.toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_WRITE) return fail("file_too_large", "At most 1 MB can be written at once.")
        // The 4 GB check uses the workspace's size before this write.
        if (withContext(Dispatchers.IO) { port.workspaceBytes(ctx.workspace) } > WORKSPACE_MAX) {
            return fail("workspace_full", HINT_WORKSPACE_BIG, repair = false)
        }
        // forWrite = true asks the port for a writable location, so read-only guest roots are
        // refused here.
        val (root, rel) = hostRoot(port, ctx, args.str("path")!!, forWrite = true) ?: return outside
        try {
            port.tree.shared { withContext(Dispatchers.IO) { port.files.replace(root, rel, bytes) } }
        } catch (e: SandboxError) {
            return refused(e)
        }
        // The reported path is built from the relative path under /workspace.
        return ok { put("path", "/workspace/$rel"); put("bytes", bytes.size) }
    }
}

/** `share_file`: saves a /workspace file to the phone's Download/Mika/ for the user. */
object ShareFile : SandboxTool {
    override val verb = Verb.ShareFile
    override val label = "保存文件到下载"
    override val risk = Risk.Write
    override val def = ToolDef(
        "share_file",
        "Save a file of /workspace to the phone's Download/Mika/ folder, where the user can open it.",
        mapOf("path" to str("The file's path in /workspace."), "name" to str("The name to save it under (default its own).")),
        listOf("path"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val port = ctx.sandboxRunner!!
        // The host file is resolved with forWrite = true; a null result fails as
        // path_outside_workspace.
        val file = port.hostPath(ctx.workspace, args.str("path")!!, forWrite = true) ?: return outside
        val saved = try {
            // Without a name the file is shared under its host file name.
            port.share(file, args.str("name") ?: file.name)
        } catch (e: SandboxError) {
            return refused(e)
        }
        // savedAs is the display path that share returned.
        return ok { put("savedAs", saved) }
    }
}

/** `search_files`: lines matching a pattern in the files under a directory of /workspace or /opt/mika/skills. */
object SearchFiles : SandboxTool {
    override val verb: Verb? = null
    override val label = "搜索文件"
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe
    override val def = ToolDef(
        "search_files",
        "Find the lines matching a regular expression in the files under a directory (default /workspace); " +
            "at most $MAX_MATCHES matches, files over 8 MB are skipped.",
        mapOf("pattern" to str("The regular expression."), "path" to str("Directory or file to search (default /workspace).")),
        listOf("pattern"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val port = ctx.sandboxRunner!!
        // A pattern that does not compile fails as invalid_argument carrying the regex error
        // message.
        val regex = runCatching { Regex(args.str("pattern")!!) }.getOrElse { return fail("invalid_argument", "pattern: ${it.message}") }
        val path = args.str("path") ?: "/workspace"
        val (root, rel) = hostRoot(port, ctx, path, forWrite = false) ?: return outside
        // Guest-side prefix for reported paths: "/workspace/src" becomes "/workspace/src/", so a
        // file a/b.txt under it is shown as "/workspace/src/a/b.txt".
        val base = SandboxPaths.normalize(path)!!.removeSuffix("/") + "/"
        val start = SandboxPaths.resolveHost(root, rel) ?: return outside
        val matches = mutableListOf<String>()
        val more = port.tree.shared {
            withContext(Dispatchers.IO) {
                // When start is a file the walk yields only that file. Since list add always
                // returns true, the inner any is true only when a match arrives with 100 already
                // kept, which stops the whole walk and sets `more`.
                start.walkTopDown().filter { it.isFile && it.length() <= SEARCH_FILE_MAX }.any { file ->
                    val at = if (file == start) path else base + file.toRelativeString(start)
                    // Only files the gate lets out of the root (links leading outside are passed over).
                    SandboxPaths.resolveHost(root, file.toRelativeString(root)) != null && file.useLines { lines ->
                        lines.withIndex().filter { regex.containsMatchIn(it.value) }.any { (i, line) ->
                            matches.size == MAX_MATCHES || !matches.add("$at:${i + 1}: ${line.take(MATCH_TEXT)}")
                        }
                    }
                }
            }
        }
        // more is set only when at least one match beyond the first 100 was seen.
        return ToolExecution(okObj {
            put("matches", JsonArray(matches.map(::JsonPrimitive)))
            if (more) put("more", true)
        }, observations = listOf(output(matches.joinToString("\n"))))
    }
}
