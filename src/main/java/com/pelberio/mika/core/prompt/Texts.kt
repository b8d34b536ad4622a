package com.pelberio.mika.core.prompt

/** Fills `{name}` slots of [template] with [values]; a slot without a value stays as written. */
internal fun fill(template: String, values: Array<out Pair<String, Any>>): String =
    values.fold(template) { text, (key, value) -> text.replace("{$key}", value.toString()) }

internal fun textOf(table: Map<String, String>, kind: String, key: String): String =
    table[key] ?: throw IllegalArgumentException("no $kind text for \"$key\"")
