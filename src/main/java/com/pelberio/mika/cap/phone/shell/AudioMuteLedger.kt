package com.pelberio.mika.cap.phone.shell

import java.io.File

// Per-package PLAY_AUDIO mode ledger, persisted to a file so prior modes can
// be restored later. Entries are cleared only after their restore write succeeds.
class AudioMuteLedger(private val file: File?) {
    private val modes = LinkedHashMap<String, String>()

    init {
        // A missing or unreadable file starts the ledger empty.
        val txt = runCatching { file?.takeIf { it.isFile }?.readText() }.getOrNull().orEmpty()
        modes.putAll(parse(txt))
    }

    fun contains(packageName: String) = packageName in modes

    fun get(packageName: String): String? = modes[packageName]

    fun packages(): List<String> = modes.keys.toList()

    fun put(packageName: String, mode: String) {
        modes[packageName] = mode
        save()
    }

    fun remove(packageName: String) {
        if (modes.remove(packageName) != null) save()
    }

    // Writes each recorded package back to its restore mode and drops the entry
    // once the write succeeds. True when nothing is left.
    fun restoreAll(write: (pkg: String, mode: String) -> Boolean): Boolean {
        // Iterates a copy because remove changes the map; a failed write keeps its entry for a
        // later call.
        for (pkg in packages()) {
            if (write(pkg, restoreMode(modes.getValue(pkg)))) remove(pkg)
        }
        return modes.isEmpty()
    }

    private fun save() {
        val f = file ?: return
        runCatching {
            if (modes.isEmpty()) f.delete()
            else {
                // Writing a temp file then renaming keeps a partly written file from replacing the
                // ledger; any failure is swallowed and the map in memory stays as is.
                val tmp = File(f.parentFile, f.name + ".tmp")
                tmp.writeText(format(modes))
                if (!tmp.renameTo(f)) error("rename failed")
            }
        }
    }

    companion object {
        // The lowercase mode token after the "PLAY_AUDIO:" label.
        fun parseSetMode(output: String): String? =
            Regex("PLAY_AUDIO:\\s*([a-z_]+)").find(output)?.groupValues?.get(1)

        // A "default" or absent prior restores to the ordinary allow state.
        fun restoreMode(prior: String?): String =
            if (prior.isNullOrEmpty() || prior == "default") "allow" else prior

        internal fun format(modes: Map<String, String>): String =
            modes.entries.joinToString("") { "${it.key} ${it.value}\n" }

        internal fun parse(text: String): Map<String, String> =
            buildMap {
                text.lineSequence()
                    .mapNotNull { LINE.matchEntire(it.trim())?.destructured }
                    .forEach { (pkg, mode) -> put(pkg, mode) }
            }

        /**
         * Lines that don't match are skipped; a later duplicate package overwrites an earlier one.
         */
        private val LINE = Regex("""([A-Za-z0-9_.]+(?:@[0-9]+)?) ([a-z_]+)""")
    }
}
