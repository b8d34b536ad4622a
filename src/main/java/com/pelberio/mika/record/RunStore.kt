/*
 * Keeps one directory per run under the app's files directory, holding an append-only
 * events.jsonl, a run.json summary and saved screens, and caps how many run directories stay on
 * disk. open creates the directory and hands out a RunHandle; append then writes each event line
 * and folds it into run.json, and also updates the shared metrics sidecar when an outcome is
 * judged. Readers resolve a run id only through ID_RE and an existing directory, and either parse
 * events, strip them to whitelisted usage fields, or copy and mirror the whole directory to
 * external storage.
 */
package com.pelberio.mika.record

import android.content.Context
import android.util.Log
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunMetricsStore
import com.pelberio.mika.core.record.RunRecords
import com.pelberio.mika.core.record.RunSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * 跑动记录仓库。
 * 目录用“入轨时刻 `yyyyMMdd-HHmmss`”加一串随机码命名：**到日志里能直接认出是什么时候跑的**。
 */
class RunStore(
    filesDir: File,
    private val externalDir: () -> File?,
    private val keep: Int,
    private val clock: () -> Long,
    private val encode: (ByteArray) -> ByteArray,
) {
    /**
     * keep must be at least 1 because prune keeps the new run and drops all but keep - 1 of the
     * others.
     */
    init {
        require(keep > 0) { "keep must be positive" }
    }

    private val root = File(filesDir, "runs")

    /** 各趟的度量侧车（run-metrics.jsonl）。 */
    val metrics: RunMetricsStore = RunMetricsStore(File(filesDir, "run-metrics.jsonl"))

    /**
     * External storage is looked up again on every mirror call, so it can be unavailable at that
     * moment and mirroring is then skipped.
     */
    constructor(context: Context, keep: Int = 30) : this(
        context.applicationContext.filesDir,
        { context.applicationContext.getExternalFilesDir(null) },
        keep,
        { System.currentTimeMillis() },
        ::toJpeg,
    )

    /** 入轨：建目录，返回这趟的句柄，再修剪超出 [keep] 的旧跑动。 */
    fun open(goal: String): RunHandle {
        val startedAtMs = clock()
        // Locale.US keeps the digits ASCII so the name still matches ID_RE; the date uses the
        // device's default time zone.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(startedAtMs))
        // Six picks from the 36-symbol ALPHABET give the [a-z0-9]{6} tail that ID_RE expects, so
        // runs started in the same second still get distinct names in most cases.
        val suffix = (1..6).map { ALPHABET[Random.nextInt(ALPHABET.length)] }.joinToString("")
        val id = "$stamp-$suffix"
        val dir = File(root, id).apply { mkdirs() }
        val handle = RunHandle(
            id = id,
            dir = dir,
            initial = RunSummary(id = id, goal = Redactor.text(goal), startedAtMs = startedAtMs),
            encode = encode,
            onMetrics = metrics::append,
        )
        // Pruning runs after the new directory exists, so the new run counts toward keep and is
        // never removed, even when a time zone change makes its name sort before older runs.
        prune(dir)
        return handle
    }

    /** 最近的在前。 */
    fun list(): List<RunSummary> = runDirs().asReversed()
        .mapNotNull { dir -> runCatching { RunEvent.json.decodeFromString(RunSummary.serializer(), File(dir, RUN_JSON).readText()) }.getOrNull() }

    /**
     * Returns null both for an unknown or ill-formed id and for a run.json that cannot be read or
     * decoded.
     */
    fun summary(runId: String): RunSummary? {
        val dir = dirOf(runId) ?: return null
        return runCatching { RunEvent.json.decodeFromString(RunSummary.serializer(), File(dir, RUN_JSON).readText()) }.getOrNull()
    }

    /** main-safe 的读面：把 [summary]/[events] 的读盘丢 IO 线程。 */
    fun reader(): RunRecords = object : RunRecords {
        // Each call runs the matching synchronous reader on the IO dispatcher, so callers on the
        // main thread do not block on disk.
        override suspend fun summary(runId: String) = withContext(Dispatchers.IO) { this@RunStore.summary(runId) }
        override suspend fun events(runId: String) = withContext(Dispatchers.IO) { this@RunStore.events(runId) }
    }

    fun events(runId: String): List<RunEvent> {
        val dir = dirOf(runId) ?: return emptyList()
        val file = File(dir, EVENTS)
        if (!file.isFile) return emptyList()
        // Lines that fail to decode are dropped without trace here, unlike usageLog, which reports
        // them.
        return file.readLines().filter { it.isNotBlank() }.mapNotNull { runCatching { RunEvent.decode(it) }.getOrNull() }
    }

    /**
     * 这趟的用量事件流，只留用量。
     * 每行只认已知的用量/计数打点，用量字段白名单；读不出的行记成 `unreadable_event`（带行号），空行跳过。
     * @throws FileNotFoundException 这趟不在了。
     * @throws IOException 读不出，或压根没攒下用量事件。
     */
    @Throws(IOException::class)
    fun usageLog(runId: String): String {
        val dir = dirOf(runId) ?: throw FileNotFoundException("Run is unavailable")
        // A missing events.jsonl makes the reader throw FileNotFoundException, which falls under
        // the declared IOException.
        return File(dir, EVENTS).bufferedReader().useLines { lines ->
            val out = StringBuilder()
            lines.forEachIndexed { i, line ->
                if (line.isBlank()) return@forEachIndexed
                val obj = try {
                    RunEvent.json.parseToJsonElement(line) as? JsonObject
                } catch (ex: SerializationException) {
                    null
                }
                val type = (obj?.get("type") as? JsonPrimitive)?.content
                // i is zero-based, so a bad third line is reported as "line":3.
                if (obj == null || type == null) { out.append("""{"type":"unreadable_event","line":${i + 1}}"""); out.append('\n'); return@forEachIndexed }
                // The local keep shadows the constructor field; events whose type is not listed in
                // USAGE_FIELDS are skipped entirely.
                val keep = USAGE_FIELDS[type] ?: return@forEachIndexed
                // Only primitive values survive, so a whitelisted field that holds an object or
                // array is left out of the line.
                out.append(
                    JsonObject(obj.filterKeys { it == "type" || it == "atMs" || it in keep }.filterValues { it is JsonPrimitive })
                        .toString(),
                ).append('\n')
            }
            // This also fires when every line was blank or of an unlisted type.
            if (out.isEmpty()) throw IOException("No run usage events")
            out.toString()
        }
    }

    /** 追一笔事件并更新 run.json；失败只记日志，不往外抛。 */
    @Synchronized
    fun append(runId: String, e: RunEvent) {
        // The lock on this store serializes the read, modify and rename of run.json and the shared
        // run.json.tmp name across threads.
        val dir = dirOf(runId) ?: return
        runCatching {
            File(dir, EVENTS).appendText("${RunEvent.encode(e)}\n")
            val summaryFile = File(dir, RUN_JSON)
            // If run.json is missing or unreadable, the event line is already in events.jsonl but
            // the summary is not updated and only a warning is logged.
            val summary = RunEvent.json.decodeFromString(RunSummary.serializer(), summaryFile.readText()).with(e)
            // 用临时文件 + rename 替掉 run.json，不落半截。
            val tmpFile = File(dir, "run.json.tmp")
            tmpFile.writeText(RunEvent.json.encodeToString(RunSummary.serializer(), summary))
            // renameTo reports failure as false, so check turns it into an exception that reaches
            // onFailure.
            check(tmpFile.renameTo(summaryFile)) { "rename failed" }
            if (e is RunEvent.OutcomeJudged) metrics.update(runId) { it.copy(judged = e.outcome) }
        }.onFailure { Log.w("RunStore", "could not append to run $runId", it) }
    }

    fun screen(runId: String, id: Int): File? {
        val dir = dirOf(runId) ?: return null
        return File(dir, screenPath(id)).takeIf { it.isFile }
    }

    fun mirrorToExternal(runId: String) {
        val mirrors = File(externalDir() ?: return, "runs")
        // A failed or impossible copy leaves existing mirrors untouched.
        if (!copyTo(runId, File(mirrors, runId))) return
        // Mirrors are trimmed to the newest keep by name; with 33 mirrors and keep = 30, the three
        // oldest are deleted.
        runCatching { dirsIn(mirrors).dropLast(keep).forEach { it.deleteRecursively() } }
    }

    fun copyTo(runId: String, dest: File): Boolean {
        val dir = dirOf(runId) ?: return false
        // With overwrite = true, files already at dest are replaced; a copy error becomes false
        // after logging.
        return runCatching { dir.copyRecursively(dest, overwrite = true) }
            .onFailure { Log.w("RunStore", "could not copy run $runId", it) }
            .getOrDefault(false)
    }

    /**
     * The whole id must match ID_RE, so ids containing separators or dots never resolve to a
     * directory under root.
     */
    private fun dirOf(runId: String) = File(root, runId).takeIf { ID_RE.matches(runId) && it.isDirectory }

    private fun runDirs(): List<File> = dirsIn(root)

    /** [parent] 下名字合乎跑动 id 的目录，按名字（即时间）升序。 */
    private fun dirsIn(parent: File): List<File> = parent.listFiles { file: File -> file.isDirectory && ID_RE.matches(file.name) }
        .orEmpty()
        .sortedBy { it.name }

    private fun prune(opened: File) {
        // Names start with a fixed-width timestamp, so sorting by name puts them in time order.
        // [opened] is kept and dropLast(keep - 1) deletes only the oldest of the others. With 32
        // directories and keep = 30, the two earliest go. Runs stamped in the same second are
        // ordered by their random suffix.
        runDirs().filter { it != opened }.dropLast(keep - 1).forEach { it.deleteRecursively() }
    }

    companion object {
        /**
         * File names inside each run directory.
         */
        const val RUN_JSON = "run.json"
        const val EVENTS = "events.jsonl"

        private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"

        /**
         * A full id is 22 characters: eight digits, dash, six digits, dash, six lowercase letters
         * or digits.
         */
        private val ID_RE = Regex("""\d{8}-\d{6}-[a-z0-9]{6}""")

        /** 按事件类型列出 [usageLog] 保留的用量字段；不在这里的事件类型整行丢掉。 */
        private val USAGE_FIELDS = mapOf(
            "task_started" to setOf("model"),
            "model_reply" to setOf("step", "model", "role", "tool", "inputTokens", "cachedTokens", "outputTokens", "repliedAtMs", "latencyMs", "retryWaitMs"),
            "compressed" to setOf("foldedSteps"),
            "model_calls" to setOf("calls", "unreported", "inputTokens", "cachedTokens", "outputTokens"),
            "task_ended" to setOf("outcome", "kind"),
        )

        /** 这趟第 [id] 张留屏的相对路径。 */
        internal fun screenPath(id: Int) = "screens/%04d.jpg".format(Locale.US, id)
    }
}
