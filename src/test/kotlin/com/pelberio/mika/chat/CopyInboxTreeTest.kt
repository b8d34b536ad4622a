package com.pelberio.mika.chat

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** Copying a branched conversation's inbox: all or nothing, within the size cap. */
class CopyInboxTreeTest {
    private val root: File = Files.createTempDirectory("branch").toFile()
    private val source = File(root, "src").apply {
        File(this, "inbox/docs").mkdirs()
        File(this, "inbox/a.txt").writeText("12345")
        File(this, "inbox/docs/b.txt").writeText("678")
    }

    @Test
    fun copiesTheInboxTreeAndNeverOverwritesOne() {
        val target = File(root, "dst")
        assertEquals(BranchCopyResult(copiedFiles = 2), copyInboxTree(source, target, 100))
        assertEquals("678", File(target, "inbox/docs/b.txt").readText())
        assertEquals(BranchCopyResult(copiedFiles = 0, skippedFiles = 1), copyInboxTree(source, target, 100))
        assertNull(copyInboxTree(File(root, "none"), File(root, "dst2"), 100))
    }

    @Test
    fun overTheCapNothingIsPublished() {
        val target = File(root, "dst")
        assertEquals(BranchCopyResult(copiedFiles = 0, truncated = true), copyInboxTree(source, target, 7))
        assertFalse(File(target, "inbox").exists())
        assertEquals(emptyList<String>(), target.list()!!.toList())
    }
}
