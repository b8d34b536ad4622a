/*
 * Keeps the run directories under one parent within a byte limit. Each root admitted by open is
 * charged a fixed 1024-byte reserve up front, minus whatever root.pb already holds. Each write is
 * charged for the bytes it adds. When space runs short, reclaim counts the files on disk again and
 * deletes the oldest roots that are neither open nor being read. read pins a directory while its
 * block runs, and all shared state is changed only under the instance lock.
 */
package com.pelberio.mika.core.trace

import java.io.File
import java.io.IOException

/**
 * Enforces a byte limit on the trace roots under [directory], reserving a minimum for each open root.
 */
internal class TraceDisk(private val directory: File, private var limit: Long) {
    /**
     * Roots admitted by open and not yet closed; the unfilled part of each one's reserve counts as
     * used.
     */
    private val active = mutableSetOf<File>()
    /**
     * Reader count per directory; reclaim never deletes a directory with an entry here.
     */
    private val readers = mutableMapOf<File, Int>()
    /**
     * Starts at zero, so the first open runs reclaim; it can stay negative after the limit is
     * lowered.
     */
    private var free = 0L

    @Synchronized
    fun setLimit(bytes: Long) {
        require(bytes > 0)
        limit = bytes
        // Needing zero bytes recomputes free against the new limit and deletes idle roots only
        // while free is negative.
        reclaim(0L)
    }

    /**
     * Admit one new root or refuse the trace without creating a file that cannot be reserved.
     */
    fun open(dir: File): Boolean =
        synchronized(this) {
            if (dir.exists()) {
                false
            } else {
                if (free < ROOT_RESERVE) reclaim(ROOT_RESERVE)
                if (free < ROOT_RESERVE) {
                    false
                } else {
                    // The parent is created first because mkdir fails without it; mkdir also
                    // returns false if the directory appeared meanwhile.
                    directory.mkdirs()
                    if (!dir.mkdir()) {
                        false
                    } else {
                        active.add(dir)
                        free -= ROOT_RESERVE
                        true
                    }
                }
            }
        }

    @Synchronized
    fun close(dir: File) {
        if (active.remove(dir)) {
            // The unused part of the reserve returns to free space; the bytes actually written
            // stay counted.
            free += rootReserve(dir)
            // A root that never wrote root.pb is removed.
            if (!File(dir, "root.pb").isFile) dir.deleteRecursively()
        }
        if (free < 0L) reclaim(0L)
    }

    /**
     * Keep a root from being reclaimed while [block] runs.
     */
    fun <T> read(
        dir: File,
        block: () -> T,
    ): T {
        synchronized(this) {
            if (!dir.isDirectory) throw IOException("Trace no longer available")
            readers[dir] = (readers[dir] ?: 0) + 1
        }
        try {
            return block()
        } finally {
            synchronized(this) {
                // getValue cannot fail here because the count was raised above.
                val count = readers.getValue(dir) - 1
                if (count == 0) readers.remove(dir) else readers[dir] = count
                if (free < 0L) reclaim(0L)
            }
        }
    }

    /**
     * Replaces [file] through a temporary file, charging its growth beyond the root reserve
     * against the limit.
     */
    @Synchronized
    @Throws(IOException::class)
    fun write(
        dir: File,
        file: File,
        data: ByteArray,
        block: String,
    ) {
        val floor = if (file == File(dir, "root.pb")) ROOT_RESERVE else 0L
        // Example: root.pb holds 300 bytes and the new data is 1500, so growth is 1500 minus 1024,
        // which is 476; data of 800 gives growth 0.
        val growth = maxOf(floor, data.size.toLong()) - maxOf(floor, file.length())
        if (growth > 0 && growth > free) {
            reclaim(growth)
            if (growth > free) throw TraceDiskFull(block)
        }
        val temporary = File(file.parentFile, file.name + ".tmp")
        try {
            temporary.writeBytes(data)
            if (!temporary.renameTo(file)) throw IOException("Trace write failed")
            // Free space is charged only after the rename succeeds; negative growth gives bytes
            // back.
            free -= growth
        } finally {
            temporary.delete()
        }
    }

    private fun rootReserve(dir: File): Long = (ROOT_RESERVE - File(dir, "root.pb").length()).coerceAtLeast(0L)

    /**
     * Recomputes the free space and deletes the oldest idle roots until [needed] bytes are free.
     */
    private fun reclaim(needed: Long) {
        val roots =
            directory
                .listFiles()
                .orEmpty()
                .filter { it.isDirectory && RUN_ID.matches(it.name) }
        val sizes = roots.associateWith { root -> root.walkTopDown().filter { it.isFile }.sumOf { it.length() } }
        // Free space is the limit minus the bytes on disk minus the unfilled reserves of open
        // roots.
        free = limit - sizes.values.sum() - active.sumOf(::rootReserve)
        if (free >= needed) return
        roots
            .filter { it !in active && it !in readers }
            .sortedBy { it.lastModified() }
            .forEach { root ->
                if (root.deleteRecursively()) free += sizes.getValue(root)
                if (free >= needed) return
            }
    }

    companion object {
        /**
         * One to 80 letters, digits, underscores or hyphens; only directories with such names are
         * counted or deleted.
         */
        val RUN_ID = Regex("[a-zA-Z0-9_-]{1,80}")
        private const val ROOT_RESERVE = 1024L
    }
}
