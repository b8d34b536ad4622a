package com.pelberio.mika.task

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.pelberio.mika.settings.KeystoreKeyCipher
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Typing through the clipboard, one run at a time under the runs' clipboard [lock]. The clipboard
 * as found and the text put on it stay in [backup] until the clipboard is given back, so what a
 * process that died in between left is given back by the next one.
 */
class ClipTyping(private val clipboard: ClipboardManager, private val lock: ReentrantLock, private val backup: ClipBackup) {
    init {
        lock.withLock { giveBack() }
    }

    /** Puts [text] on the clipboard for [paste], then gives the clipboard back; what [paste] returned. */
    fun type(text: String, paste: () -> Boolean): Boolean = lock.withLock {
        backup.save(current(), text)
        clipboard.setPrimaryClip(ClipData.newPlainText(LABEL, text))
        try {
            paste()
        } finally {
            giveBack()
        }
    }

    /** The clipboard as found goes back, unless something other than Mika's text was copied since. */
    private fun giveBack() {
        val (original, ours) = backup.load() ?: return
        if (current() == ours) {
            if (original.isEmpty()) clipboard.clearPrimaryClip() else clipboard.setPrimaryClip(ClipData.newPlainText(LABEL, original))
        }
        backup.clear()
    }

    private fun current(): String = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString().orEmpty()

    companion object {
        private const val LABEL = "Mika"

        /** The service's clipboard typing, its record encrypted in the app's preferences. */
        fun of(service: TaskService): ClipTyping {
            val prefs = service.getSharedPreferences("clip_backup", Context.MODE_PRIVATE)
            val backup = ClipBackup({ prefs.getString("record", null) }, { prefs.edit().putString("record", it).commit() },
                KeystoreKeyCipher("mika-clipboard"))
            return ClipTyping(service.getSystemService(ClipboardManager::class.java), service.clipLock, backup)
        }
    }
}
