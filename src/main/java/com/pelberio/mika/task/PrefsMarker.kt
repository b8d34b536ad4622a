package com.pelberio.mika.task

import android.content.SharedPreferences

/**
 * [MarkerStore] over SharedPreferences: a key set plus one slot per key, all
 * stored under the `name.` prefix. Writes use commit(); [clear] removes every
 * entry under the prefix.
 */
class PrefsMarker(private val prefs: SharedPreferences, private val name: String) : MarkerStore {
    override fun load(): Map<String, String?>? {
        // Null means nothing was ever saved under this prefix, as distinct from a saved empty map.
        val keys = prefs.getStringSet("$name.keys", null) ?: return null
        return keys.associateWith { prefs.getString("$name.v.$it", null) }
    }

    override fun save(values: Map<String, String?>) {
        // Every prefixed entry is removed first, so a key dropped from values leaves no stale
        // slot, and the removal and the new entries land in one commit.
        clearInto(prefs.edit())
            .putStringSet("$name.keys", values.keys.toSet()).apply {
                for ((k, v) in values) putString("$name.v.$k", v)
            }
            .commit()
    }

    override fun clear() {
        clearInto(prefs.edit()).commit()
    }

    private fun clearInto(e: android.content.SharedPreferences.Editor) =
        e.also { ed -> prefs.all.keys.filter { it.startsWith("$name.") }.forEach { ed.remove(it) } }
}
