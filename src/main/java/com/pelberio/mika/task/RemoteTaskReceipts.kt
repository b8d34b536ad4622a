/*
 * Keeps one row per remote request id in a local SQLite table, holding the chat, goal, start time,
 * encoded terminal result and steers. Construction marks rows left running by an earlier process
 * as interrupted failures, then prunes old rows, and insert prunes again after each new row. A
 * task should run only after claimStart flips its claimed flag, and finish writes a result only
 * while none is stored. forget blanks a deleted conversation's rows but keeps their ids, so find
 * then reports them as gone rather than unknown.
 */
package com.pelberio.mika.task

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.remote.RemoteSteer
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError

/**
 * SQLite store of remote-task receipts, keyed by request id.
 */
internal class RemoteTaskReceipts(
    context: Context,
    name: String = "remote-tasks.db",
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val keep: Int = KEEP,
) : SQLiteOpenHelper(context, name, null, 1) {
  // Column order matters: task reads indexes 0 to 5 and find reads new_chat at index 6.
  private val columns = "id, conversation, goal, started, result, steers, new_chat"

  init {
    // Tasks left unfinished by an earlier process are recorded as interrupted.
    writableDatabase.execSQL(
        "UPDATE receipts SET result=? WHERE result IS NULL AND goal IS NOT NULL",
        arrayOf<Any>(RemoteTaskRecord.encode(TaskState.Failed(
            "The phone process stopped before this task finished.", FailKind.Interrupted))),
    )
    prune(clock())
  }

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("""CREATE TABLE receipts (
            id TEXT PRIMARY KEY NOT NULL, conversation TEXT, goal TEXT, started INTEGER NOT NULL,
            new_chat INTEGER NOT NULL, claimed INTEGER NOT NULL DEFAULT 0, result TEXT, steers TEXT)""")
  }

  // Any schema change is rejected.
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int): Nothing =
      error("Unknown remote task receipt schema $oldVersion -> $newVersion")

  // Deletes rows that are answered or forgotten and are either older than KEEP_MS or outside the
  // newest keep rows. With keep 1000, the subquery returns the rowid of the 1001st newest row, so
  // that row and all older ones go. With 1000 rows or fewer, the subquery is NULL, the comparison
  // is never true, and only the age test applies.
  private fun prune(now: Long) {
    writableDatabase.execSQL(
        // Only answered or forgotten receipts are deleted; unfinished ones are kept.
        "DELETE FROM receipts WHERE (result IS NOT NULL OR goal IS NULL) AND\n" +
            "            (started < ? OR rowid <= (SELECT rowid FROM receipts ORDER BY rowid DESC LIMIT 1 OFFSET ?))",
        arrayOf<Any>(now - KEEP_MS, keep),
    )
  }

  private fun task(cursor: Cursor): RemoteTask {
    // goal is NULL only after forget, so a forgotten id reads as GONE instead of returning a blank
    // task.
    if (cursor.isNull(2)) {
      throw RemoteTaskError.General(RemoteTaskError.Code.GONE, "This task's conversation was deleted.")
    }
    return RemoteTask(
        id = cursor.getString(0),
        conversation = cursor.getString(1),
        goal = cursor.getString(2),
        createdAtMs = cursor.getLong(3),
        state = cursor.getString(4)?.let { RemoteTaskRecord.decode(it) as TaskState },
        steers = cursor.getString(5)?.let(RemoteTaskRecord::decodeSteers).orEmpty(),
    )
  }

  fun find(id: String, goal: String? = null, requestedChat: String? = null): RemoteTask? =
      readableDatabase.rawQuery("SELECT $columns FROM receipts WHERE id=?", arrayOf(id)).use { cursor ->
        if (!cursor.moveToFirst()) return null
        val task = task(cursor)
        // For a new_chat row the caller supplied no chat, so a retry must also pass null. Example:
        // a request sent with no chat that created c1 matches a retry with null but conflicts with
        // a retry naming c1.
        val effectiveChat = if (cursor.getInt(6) == 0) task.conversation else null
        // Without a goal this is a plain lookup and skips the conflict check.
        if (goal != null && (goal != task.goal || requestedChat != effectiveChat)) {
          throw RemoteTaskError.General(
              RemoteTaskError.Code.CONFLICT, "This request_id was already used for a different task.")
        }
        task
      }

  fun recent(limit: Int): List<RemoteTask> =
      readableDatabase.rawQuery(
          "SELECT $columns FROM receipts WHERE goal IS NOT NULL ORDER BY rowid DESC LIMIT ?",
          arrayOf(limit.toString()),
      ).use { cursor -> buildList { while (cursor.moveToNext()) add(task(cursor)) } }

  fun insert(task: RemoteTask, newChat: Boolean) {
    // A reused id breaks the primary key, so insertOrThrow raises an SQLException instead of
    // replacing the row.
    writableDatabase.insertOrThrow(
        "receipts", null,
        ContentValues().apply {
          put("id", task.id)
          put("conversation", task.conversation)
          put("goal", task.goal)
          put("started", task.createdAtMs)
          put("new_chat", newChat)
        },
    )
    prune(clock())
  }

  // Yields true only for the one call that moves claimed from 0 to 1. A second call, a finished
  // row or a forgotten row all give false.
  fun claimStart(id: String): Boolean =
      writableDatabase.update(
          "receipts", ContentValues().apply { put("claimed", 1) },
          "id=? AND goal IS NOT NULL AND result IS NULL AND claimed=0", arrayOf(id),
      ) == 1

  fun finish(id: String, state: TaskState.Terminal, steers: List<RemoteSteer>, onlyUnclaimed: Boolean = false): Boolean {
    // With onlyUnclaimed, the write fails once claimStart has succeeded. The result is true only
    // when exactly one row changed.
    val guard = "id=? AND goal IS NOT NULL AND result IS NULL" + if (onlyUnclaimed) " AND claimed=0" else ""
    return writableDatabase.update(
        "receipts", ContentValues().apply {
          // A succeeded result is stored with an empty artifacts list.
          put("result", RemoteTaskRecord.encode(if (state is TaskState.Succeeded) state.copy(artifacts = emptyList()) else state))
          // An empty list leaves the steers column untouched, which is NULL on a fresh row.
          if (steers.isNotEmpty()) put("steers", RemoteTaskRecord.encodeSteers(steers))
        }, guard, arrayOf(id),
    ) == 1
  }

  fun forget(conversation: String) {
    // Rows keep their id and start time, so prune can still age them out.
    writableDatabase.execSQL(
        "UPDATE receipts SET conversation=NULL, goal=NULL, result=NULL, steers=NULL, claimed=0, new_chat=0 WHERE conversation=?",
        arrayOf<Any>(conversation),
    )
  }

  companion object {
    const val KEEP = 1_000
    /**
     * 30 days in milliseconds.
     */
    const val KEEP_MS = 30L * 24 * 60 * 60 * 1_000
  }
}
