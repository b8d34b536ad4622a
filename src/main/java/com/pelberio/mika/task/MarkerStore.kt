package com.pelberio.mika.task

/** A persisted map of keys to optional values; [load] is null while nothing was ever saved. */
interface MarkerStore {
    fun load(): Map<String, String?>?

    fun save(values: Map<String, String?>)

    fun clear()
}
