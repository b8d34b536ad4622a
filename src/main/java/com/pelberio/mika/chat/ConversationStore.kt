package com.pelberio.mika.chat

import android.content.Context
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.memory.NoteKind
import com.pelberio.mika.core.skills.SkillNote
import java.io.File
import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The conversation list on disk: one JSON file per conversation under
 * `files/conversations/`, holding its turns, plus sidecar files for the
 * title, pin, page origin and branch origin.
 */
class ConversationStore(private val dir: File) {

    /** The app-wide store, held by MikaApp. */
    companion object {
        /** On-disk token in the current file for a chat started new on purpose;
         *  a missing file reads as no visible chat, never as fresh. */
        private const val CURRENT_FRESH = "fresh"
        /**
         * The application object (MikaApp) must be an [Owner]; otherwise the cast throws.
         */
        fun shared(context: Context): ConversationStore =
            (context.applicationContext as Owner).conversations
    }

    /** Implemented by the Application, which holds the process's one [ConversationStore]. */
    interface Owner {
        val conversations: ConversationStore
    }

    /**
     * A random UUID is hex digits and '-', so safe() leaves it unchanged.
     */
    fun newConversation(): String = UUID.randomUUID().toString()

    constructor(context: Context) : this(File(context.filesDir, "conversations"))

    /** Ids deleted during this process's lifetime. Without it a late title,
     *  pin or page write on a conversation the user just deleted would
     *  recreate its files. */
    private val deleted = mutableSetOf<String>()

    /** Conversation changes: fires with the conversation id on every file write
     *  (turns, title, pin, page) and on delete. Buffered so a write never
     *  blocks on collectors. */
    private val _changes = MutableSharedFlow<String>(
        extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val changes = _changes.asSharedFlow()

    /** The conversation currently shown in the chat area: starts from disk,
     *  then follows [setCurrent]. null = no visible chat. */
    private val _current = MutableStateFlow<CurrentChat?>(readCurrent())
    val current = _current.asStateFlow()
    fun currentChat(): CurrentChat? = _current.value

    /** Persist and publish the visible chat; an id deleted in this process
     *  is treated as no chat. */
    @Synchronized
    fun setCurrent(chat: CurrentChat?) {
        var next = chat
        if (next is CurrentChat.Open && safe(next.id) in deleted) next = null
        // Also skips rewriting the file when nothing changed.
        if (next == _current.value) return // idempotent re-select
        dir.mkdirs()
        runCatching {
            when (next) {
                null -> currentFile().delete()
                CurrentChat.Fresh -> currentFile().writeText(CURRENT_FRESH)
                is CurrentChat.Open -> currentFile().writeText(safe(next.id))
            }
        }
        // Memory follows the request even if writing the file failed, so disk may lag until the
        // next setCurrent.
        _current.value = next
    }

    private fun readCurrent(): CurrentChat? {
        val f = currentFile()
        if (!f.isFile) return null
        // An unreadable file reads as empty, which means no visible chat.
        val id = runCatching { f.readText().trim() }.getOrDefault("")
        return when {
            id.isEmpty() -> null
            id == CURRENT_FRESH -> CurrentChat.Fresh
            else -> safe(id).takeIf { it.isNotEmpty() }?.let { CurrentChat.Open(it) }
        }
    }
    private fun currentFile(): File = File(dir, "current") // inside the store dir, so it is cleared with it

    /** Newest activity first; conversations with no readable history dropped. */
    @Synchronized
    fun list(): List<ConversationSummary> {
        // Only .json files: a .json.tmp crash leftover is not a conversation
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }?.sortedByDescending { it.lastModified() }
            ?: return emptyList()
        return buildList {
            for (f in files) {
                val id = f.name.removeSuffix(".json")
                // The id comes from a file name that was already sanitized, so turns() maps back
                // to the same file.
                val turns = turns(id)
                // An unnamed conversation is listed under its first question
                turns.firstOrNull()?.let { add(ConversationSummary(
                    id, title(id) ?: it.userText, f.lastModified(), pinnedAt(id), pageOrigin(id), branchOrigin(id))) }
            }
        }
    }

    // --- Titles: optional names the user gave a conversation -------------------

    /** The user-given title, or null — callers fall back to the first turn. */
    @Synchronized
    fun title(conversationId: String): String? =
        runCatching { titleFile(conversationId).takeIf { it.isFile }?.readText()?.trim() }
            .getOrDefault(null)?.ifEmpty { null }

    private fun titleFile(id: String) = File(dir, safe(id) + ".title")

    /** Removes every file of [conversationId] (turns, leftovers, title, pin,
     *  page and branch markers) and remembers the id for the rest of this
     *  process so later title, pin and page writes for it are refused. */
    @Synchronized
    fun delete(conversationId: String) {
        // Ids are stored sanitized, matching the safe() lookups in every guard.
        deleted += safe(conversationId)
        // The name is "<safe id>.json", so the "$name." prefix also catches the ".json.tmp" and
        // ".json.corrupt-<millis>" leftovers.
        val name = file(conversationId).name
        // The turns file, its "<id>.json.*" leftovers and the sidecars
        dir.listFiles { f -> f.isFile && (f.name == name || f.name.startsWith("$name.") ||
            f.name == titleFile(conversationId).name || f.name == pinFile(conversationId).name ||
            f.name == pageFile(conversationId).name || f.name == branchFile(conversationId).name) }
            ?.forEach { it.delete() }
        // The visible chat must not point at a deleted id
        if (_current.value == CurrentChat.Open(safe(conversationId))) setCurrent(null)
        // tryEmit never suspends here, and with DROP_OLDEST it always succeeds. Slow collectors
        // lose the oldest ids instead.
        _changes.tryEmit(conversationId)
        _deletions.tryEmit(conversationId)
    }

    /** Ids of conversations removed by [delete]. */
    private val _deletions = MutableSharedFlow<String>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val deletions = _deletions.asSharedFlow()

    /** Set the title only when none exists, so an explicit [rename] is never clobbered. */
    fun setTitle(conversationId: String, title: String): Boolean = synchronized(this) {
        // The check and the write run under one lock, so two callers cannot both see no title. A
        // whitespace-only title file reads as no title and is overwritten.
        if (title(conversationId) != null) false else writeTitle(conversationId, title)
    }

    @Synchronized
    fun rename(conversationId: String, title: String): Boolean = writeTitle(conversationId, title)

    /**
     * Not synchronized itself; every caller already holds the store lock.
     */
    private fun writeTitle(conversationId: String, title: String): Boolean {
        val t = title.trim()
        // A blank title is refused rather than written as an empty file.
        if (t.isEmpty() || safe(conversationId) in deleted) return false
        dir.mkdirs()
        val ok = runCatching { titleFile(conversationId).writeText(t) }.isSuccess
        if (ok) _changes.tryEmit(conversationId)
        return ok
    }

    // --- Pins ---------------------------------------------------------------

    /** When the conversation was pinned (millis), or null. */
    @Synchronized
    fun pinnedAt(conversationId: String): Long? =
        runCatching { pinFile(conversationId).takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() }.getOrNull()

    /** Pins at [at] or unpins; false if the id was deleted or the write failed. */
    @Synchronized
    fun setPinned(conversationId: String, pinned: Boolean, at: Long = System.currentTimeMillis()): Boolean {
        if (safe(conversationId) in deleted) return false // same resurrection guard as rename
        val f = pinFile(conversationId)
        val ok = if (pinned) {
            dir.mkdirs()
            runCatching { f.writeText(at.toString()) }.isSuccess
        } else f.delete() || !f.exists()
        if (ok) _changes.tryEmit(conversationId)
        return ok
    }
    private fun pinFile(id: String) = File(dir, safe(id) + ".pin")

    /** The page a conversation was about, or null. */
    @Synchronized
    fun pageOrigin(conversationId: String): PageOrigin? = runCatching {
        pageFile(conversationId).takeIf { it.isFile }?.let {
            // The return exits pageOrigin itself. url and host are required, and a missing title
            // reads as "".
            val obj = Json.parseToJsonElement(it.readText()) as? JsonObject ?: return null
            val url = obj.str("url") ?: return null
            val host = obj.str("host") ?: return null
            PageOrigin(url, host, obj.str("title").orEmpty())
        }
    }.getOrNull()

    fun setPageOrigin(conversationId: String, origin: PageOrigin): Boolean = synchronized(this) {
        if (safe(conversationId) in deleted) return false // same resurrection guard as rename
        dir.mkdirs()
        val json = JsonObject(buildMap {
            put("url", JsonPrimitive(origin.url)); put("host", JsonPrimitive(origin.host))
            put("title", JsonPrimitive(origin.title))
        }).toString()
        val ok = runCatching { pageFile(conversationId).writeText(json) }.isSuccess
        if (ok) _changes.tryEmit(conversationId)
        ok
    }
    private fun pageFile(id: String) = File(dir, safe(id) + ".page")

    /** Copies turns 0..[throughTurn] of [sourceId] into the new conversation [targetId],
        with its page origin and the optional [title] and [origin]. False if the source is
        unreadable, the turn is out of range or the target already exists. */
    @Synchronized
    fun branch(sourceId: String, targetId: String, throughTurn: Int,
        title: String? = null, origin: BranchOrigin? = null): Boolean =
        copyBranch(sourceId, targetId, throughTurn, true, title, origin)

    /** The sibling of [branch]: turns before [beforeTurn] only. */
    @Synchronized
    fun branchBefore(sourceId: String, targetId: String, beforeTurn: Int,
        title: String? = null, origin: BranchOrigin? = null): Boolean =
        copyBranch(sourceId, targetId, beforeTurn, false, title, origin)

    /**
     * Runs under the lock taken by branch or branchBefore. The nested synchronized calls below
     * re-enter it.
     */
    private fun copyBranch(sourceId: String, targetId: String, turn: Int, includeTurn: Boolean,
        title: String?, origin: BranchOrigin?): Boolean {
        val source = file(sourceId)
        if (!source.isFile) return false
        val records = read(source) ?: return false
        // The turn must index an existing record. With 5 records and turn 2, branch copies 3 turns
        // (0..2) and branchBefore copies 2. branchBefore at turn 0 writes an empty array, which
        // list() then skips.
        if (turn !in records.indices) return false
        // An existing target is refused; one deleted in this process may be written again
        if (file(targetId).exists()) return false
        // The id must leave the deleted set before the title and page writes below, which refuse
        // deleted ids. The turns write itself does not check the set.
        deleted.remove(safe(targetId))
        write(targetId, records.take(if (includeTurn) turn + 1 else turn))
        // A blank title is silently skipped, and the branch then lists under its first question.
        title?.let { writeTitle(targetId, it) }
        // The page origin always comes from the source conversation, never from the caller.
        pageOrigin(sourceId)?.let { setPageOrigin(targetId, it) }
        if (origin != null) writeBranchOrigin(targetId, origin)
        return true
    }

    /** Where a branched conversation came from, or null if it is not a branch or its record is incomplete. */
    @Synchronized
    fun branchOrigin(conversationId: String): BranchOrigin? = runCatching {
        branchFile(conversationId).takeIf { it.isFile }?.let {
            val obj = Json.parseToJsonElement(it.readText()) as? JsonObject ?: return null
            val parent = obj.str("parent")?.takeIf { p -> p.isNotEmpty() } ?: return null
            // A negative turn is rejected. "after" must be exactly true or false, and any missing
            // or malformed field yields null.
            val turn = (obj["turn"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()?.takeIf { t -> t >= 0 } ?: return null
            val after = (obj["after"] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull() ?: return null
            val at = (obj["at"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: return null
            BranchOrigin(parent, turn, after, at)
        }
    }.getOrNull()

    private fun writeBranchOrigin(conversationId: String, origin: BranchOrigin) {
        dir.mkdirs()
        val json = JsonObject(buildMap {
            put("parent", JsonPrimitive(origin.parentId)); put("turn", JsonPrimitive(origin.parentTurn))
            put("after", JsonPrimitive(origin.afterTurn)); put("at", JsonPrimitive(origin.at))
        }).toString()
        val f = branchFile(conversationId)
        // Writing to a temp file and renaming keeps a half-written record from replacing a good
        // one. Failures are swallowed, leaving the conversation without an origin.
        val tmp = File(dir, f.name + ".tmp")
        runCatching {
            tmp.writeText(json)
            if (!tmp.renameTo(f)) {
                f.writeText(json)
                tmp.delete()
            }
        }
    }
    private fun branchFile(id: String) = File(dir, safe(id) + ".branch")

    private fun file(id: String) = File(dir, safe(id) + ".json")

    /** Every turn of a conversation with its attached files; empty if the file is missing or unreadable. */
    @Synchronized fun records(conversationId: String): List<Pair<Turn, List<SharedFile>>> =
        file(conversationId).takeIf { it.isFile }?.let { read(it) } ?: emptyList()

    /** Every turn of a conversation, oldest first. */
    @Synchronized fun turns(conversationId: String): List<Turn> =
        file(conversationId).takeIf { it.isFile }?.let(::read)?.map { it.first } ?: emptyList()

    private fun read(f: File): List<Pair<Turn, List<SharedFile>>>? = try {
        // Valid JSON that is not an array is treated as unreadable.
        val array = Json.parseToJsonElement(f.readText()) as? JsonArray ?: return null
        buildList {
            // Non-object elements are skipped. userText and status are required, outcome defaults
            // to "", and a memory note with an unknown kind or no memoryId is dropped.
            for (element in array) {
                (element as? JsonObject)
                    ?.let { o ->
                        Turn(
                            userText = o.str("userText") ?: return@let null,
                            outcome = o.str("outcome") ?: "",
                            status = o.str("status") ?: return@let null,
                            note = o.str("note"),
                            runId = o.str("runId"),
                            memoryNotes = o.objects("memoryNotes").mapNotNull { n ->
                                MemoryNote(
                                    kind = NoteKind.entries.firstOrNull { k -> k.name == n.str("kind") } ?: return@mapNotNull null,
                                    memoryId = n.str("memoryId") ?: return@mapNotNull null,
                                    undoToken = n.str("undoToken"),
                                    pendingId = n.str("pendingId"),
                                )
                            },
                            // Optional arrays: older files without them read as empty
                            usedMemory = o.stringArray("usedMemory"),
                            skillNotes = o.objects("skillNotes").map {
                                // A skill note without text is kept with "" rather than dropped.
                                SkillNote(it.str("text") ?: "", it.str("draftId"), it.str("suspended"))
                            },
                            unconfirmed = o.stringArray("unconfirmed"),
                            result = o.str("result"),
                            steers = o.stringArray("steers"),
                            interruptedReplies = o.blankArray("interruptedReplies"),
                            finishedReplies = o.blankArray("finishedReplies"),
                            groups = o.stringArray("groups"),
                            keptPage = o.str("keptPage"),
                            keptPageClosed = o.str("keptPageClosed"),
                        ) to (o["files"] as? JsonArray).orEmpty().mapNotNull(::fileOf)
                    }
                    // A record missing a required field is dropped
                    ?.let { add(it) }
            }
        }
    } catch (_: SerializationException) {
        // Null, unlike an empty list, tells callers the file is unreadable rather than missing or
        // empty. append relies on that to rescue the file.
        null
    }

    /**
     * Non-string and JSON null elements are dropped, so later entries shift down. Use blankArray
     * where positions must line up.
     */
    private fun JsonObject.stringArray(k: String): List<String> =
        (this[k] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    /** One entry per index: a non-string element becomes "" instead of shifting its neighbors. */
    private fun JsonObject.blankArray(k: String): List<String> =
        (this[k] as? JsonArray).orEmpty().map { (it as? JsonPrimitive)?.contentOrNull ?: "" }
    /**
     * name, savedAs and uri are required. A missing or non-numeric size reads as 0.
     */
    private fun fileOf(e: JsonElement): SharedFile? {
        val o = e as? JsonObject ?: return null
        return SharedFile(
            name = o.str("name") ?: return null,
            size = o.str("size")?.toLongOrNull() ?: 0L,
            savedAs = o.str("savedAs") ?: return null,
            uri = o.str("uri") ?: return null,
        )
    }

    /** Appends a turn and the files imported into its request. */
    @Synchronized
    fun append(conversationId: String, turn: Turn, files: List<SharedFile> = emptyList()) {
        // Without this, the title and page writes that follow an append to a re-created id would
        // be refused.
        deleted -= safe(conversationId) // an intentional write re-creates the conversation on disk
        val f = file(conversationId)
        val turns = if (f.isFile) read(f) else emptyList()
        // A null read means the file exists but is not a parseable array. It is moved to
        // "<id>.json.corrupt-<millis>" and the new file holds only this turn. If that rename
        // fails, the write below replaces the old content anyway.
        if (turns == null) // corrupt: rescue for forensics, history starts anew
            f.renameTo(File(dir, "${f.name}.corrupt-${System.currentTimeMillis()}"))
        write(conversationId, (turns ?: emptyList()) + (turn to files))
    }

    /** Strips memory ids from every turn's notes; a null set strips them all. */
    @Synchronized
    fun stripMemory(ids: Set<String>?) {
        // A null set keeps nothing. With ids = {"a"}, "a" is stripped and "b" is kept.
        fun keep(id: String) = ids != null && id !in ids
        dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }?.forEach { f ->
            val turns = read(f) ?: return@forEach
            val fixed = turns.map { (t, files) -> t.copy(
                memoryNotes = t.memoryNotes.filter { keep(it.memoryId) },
                usedMemory = t.usedMemory.filter { keep(it) }) to files }
            // Only files whose notes actually changed are rewritten. Every write bumps
            // lastModified, which list() sorts by, so rewriting unchanged files would reorder the
            // list and emit spurious changes.
            if (fixed != turns) write(f.name.removeSuffix(".json"), fixed)
        }
    }

    /** Rewrites in place every turn whose runId matches [runId]; no-op when none does. */
    @Synchronized
    fun updateTurn(conversationId: String, runId: String, transform: (Turn) -> Turn) {
        val f = file(conversationId)
        if (!f.isFile) return
        val turns = read(f) ?: return
        // No match means no rewrite, so lastModified and the list order stay put.
        if (turns.none { it.first.runId == runId }) return
        // The transform runs on every turn carrying this runId, not just the first.
        write(conversationId, turns.map { (t, fs) -> (if (t.runId == runId) transform(t) else t) to fs })
    }

    /**
     * Callers hold the lock. Every call bumps lastModified and moves the conversation to the top
     * of list().
     */
    private fun write(conversationId: String, all: List<Pair<Turn, List<SharedFile>>>) {
        dir.mkdirs()
        val turns = all.map { (t, files) ->
            JsonObject(buildMap {
                put("userText", JsonPrimitive(t.userText))
                put("outcome", JsonPrimitive(t.outcome))
                put("status", JsonPrimitive(t.status))
                t.note?.let { put("note", JsonPrimitive(it)) }
                // The id updateTurn matches on
                t.runId?.let { put("runId", JsonPrimitive(it)) }
                t.result?.let { put("result", JsonPrimitive(it)) }
                if (t.memoryNotes.isNotEmpty()) put("memoryNotes", JsonArray(t.memoryNotes.map { n ->
                    JsonObject(buildMap {
                        put("kind", JsonPrimitive(n.kind.name)); put("memoryId", JsonPrimitive(n.memoryId))
                        n.undoToken?.let { put("undoToken", JsonPrimitive(it)) }
                        n.pendingId?.let { put("pendingId", JsonPrimitive(it)) }
                    })
                }))
                if (t.usedMemory.isNotEmpty()) put("usedMemory", JsonArray(t.usedMemory.map(::JsonPrimitive)))
                if (t.unconfirmed.isNotEmpty()) put("unconfirmed", JsonArray(t.unconfirmed.map(::JsonPrimitive)))
                if (t.steers.isNotEmpty()) put("steers", JsonArray(t.steers.map(::JsonPrimitive)))
                // Reply arrays are written only when at least one reply has text
                if (t.interruptedReplies.any { it.isNotEmpty() })
                    put("interruptedReplies", JsonArray(t.interruptedReplies.map(::JsonPrimitive)))
                if (t.finishedReplies.any { it.isNotEmpty() })
                    put("finishedReplies", JsonArray(t.finishedReplies.map(::JsonPrimitive)))
                if (t.groups.isNotEmpty()) put("groups", JsonArray(t.groups.map(::JsonPrimitive)))
                t.keptPage?.let { put("keptPage", JsonPrimitive(it)) }
                t.keptPageClosed?.let { put("keptPageClosed", JsonPrimitive(it)) }
                if (t.skillNotes.isNotEmpty()) put("skillNotes", JsonArray(t.skillNotes.map { n ->
                    JsonObject(buildMap {
                        put("text", JsonPrimitive(n.text))
                        n.draftId?.let { put("draftId", JsonPrimitive(it)) }
                        n.suspended?.let { put("suspended", JsonPrimitive(it)) }
                    })
                }))
                if (files.isNotEmpty()) put("files", JsonArray(files.map { f ->
                    JsonObject(mapOf(
                        "name" to JsonPrimitive(f.name), "size" to JsonPrimitive(f.size),
                        "savedAs" to JsonPrimitive(f.savedAs), "uri" to JsonPrimitive(f.uri),
                    ))
                }))
            })
        }
        // Write to a temp file and rename it into place
        val json = JsonArray(turns).toString()
        val tmp = File(dir, file(conversationId).name + ".tmp")
        tmp.writeText(json)
        if (!tmp.renameTo(file(conversationId))) { // same dir, rename rarely fails
            file(conversationId).writeText(json)
            tmp.delete()
        }
        _changes.tryEmit(conversationId)
    }

    private fun JsonObject.objects(k: String) = (this[k] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
    /**
     * Null when the key is missing or JSON null. Numbers and booleans come back as their text,
     * e.g. "size": 12 reads as "12".
     */
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull

    /** Keeps only letters, digits, '-' and '_' so a caller's id can't escape the store dir. */
    private fun safe(id: String): String = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
}
