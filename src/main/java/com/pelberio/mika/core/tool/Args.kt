/*
 * Checks one tool call's JSON arguments and reads them as typed values, throwing ArgError with the
 * offending key and a message on any mismatch. Construction checks the keys against the
 * definition's allowed and required sets; each accessor then reads its key on demand. Most
 * accessors return null when the key is absent or JSON null, so callers choose their own default.
 * The scalar readers all go through prim, int builds on number, and coord on int, so the integer
 * and range checks are shared.
 */
package com.pelberio.mika.core.tool

import com.pelberio.mika.core.prompt.Feedback

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** An Android package name, such as com.example.app. */
val PACKAGE_NAME_RE = Regex("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")

/**
 * One call's arguments, validated against the tool's declared schema. An unknown key is
 * rejected with a message listing the allowed ones; blank strings are rejected where
 * `.isEmpty()` would let them through.
 */
class Args(val tool: ToolDef, val o: JsonObject) {
    init {
        for (key in o.keys)
            if (key !in tool.allowed) {
                // The listed keys leave out "reason", and tools that accept ref get this message
                // wrapped in a second template.
                val unknown = Feedback.format(
                    "args.unknown", "tool" to tool.name,
                    "allowed" to tool.allowed.filterNot { it == "reason" }.joinToString())
                throw ArgError(key,
                    if ("ref" in tool.allowed) Feedback.format("args.unknown_ref", "unknown" to unknown)
                    else unknown)
            }

        for (key in tool.required) {
            val value = o[key]
            // A key present as JSON null counts as missing, so a required key must carry a real
            // value.
            if (value == null || value is JsonNull) throw ArgError(key, "required")
        }
    }

    // Arrays and objects throw here, so str, number and bool reject them instead of reading their
    // text.
    private fun prim(key: String): JsonPrimitive? = when (val value = o[key]) {
        null, is JsonNull -> null
        is JsonPrimitive -> value
        else -> throw ArgError(key, "must be a scalar")
    }

    fun str(k: String, min: Int = 1, max: Int = Int.MAX_VALUE): String? {
        val p = prim(k) ?: return null
        if (!p.isString) throw ArgError(k, "must be a string")
        val s = p.content
        // The min check counts trimmed characters, so with the default min of 1, "   " fails,
        // while the max check counts the untrimmed length.
        if (s.trim().length < min) throw ArgError(k, "must not be blank")
        if (s.length > max) throw ArgError(k, "must be at most $max characters")
        return s
    }

    fun number(k: String): Double? {
        // The content is parsed whether or not it was quoted, so both "12" and 12 read as 12.0;
        // NaN also fails the check below because its comparison is false.
        val p = prim(k) ?: return null
        // Finiteness is enforced here so no later `.toInt()` can overflow silently.
        return p.content.trim().toDoubleOrNull()?.takeIf { abs(it) <= Double.MAX_VALUE }
            ?: throw ArgError(k, "must be a number")
    }

    fun int(k: String, min: Int, max: Int): Int? {
        val n = number(k) ?: return null
        // A value of 3.5 fails here and 3.0 passes; number already excluded infinities, so toInt
        // below gets an in-range whole number.
        if (n != floor(n)) throw ArgError(k, "must be an integer")
        if (n < min || n > max) throw ArgError(k, "must be between $min and $max")
        return n.toInt()
    }

    /** An integer coordinate 0-999. A two-number array is also accepted and its rounded
     *  midpoint used. */
    fun coord(k: String): Int? {
        val a = o[k] as? JsonArray
        if (a != null && a.size == 2) {
            val lo = (a[0] as? JsonPrimitive)?.content?.toDoubleOrNull()
            val hi = (a[1] as? JsonPrimitive)?.content?.toDoubleOrNull()
            if (lo != null && hi != null) {
                // For example, [400, 601] gives 500.5, which rounds to 501; if either item fails
                // to parse, int below throws "must be a scalar" because the value is an array.
                val mid = ((lo + hi) / 2).roundToInt()
                if (mid !in 0..999) throw ArgError(k, "must be between 0 and 999")
                return mid
            }
        }
        return int(k, 0, 999)
    }

    fun strList(k: String, min: Int, max: Int, itemMax: Int = 200): List<String>? {
        val a = o[k]
        if (a == null || a is JsonNull) return null
        if (a !is JsonArray) throw ArgError(k, "must be an array of strings")
        if (a.size !in min..max) throw ArgError(k, "must have $min-$max items")
        return a.map {
            val p = it as? JsonPrimitive
            // Only string items pass, so numbers such as 5 are rejected rather than converted to
            // text.
            if (p == null || !p.isString || p.content.isBlank() || p.content.length > itemMax)
                throw ArgError(k, "items must be non-blank strings up to $itemMax characters")
            p.content
        }
    }

    /** Positive integers up to [Int.MAX_VALUE]; string items are rejected. */
    fun intList(k: String, min: Int, max: Int): List<Int>? {
        val a = o[k]
        if (a == null || a is JsonNull) return null
        if (a !is JsonArray) throw ArgError(k, "must be an array of integers")
        if (a.size !in min..max) throw ArgError(k, "must have $min-$max items")
        return a.map { el ->
            val p = el as? JsonPrimitive
            // Quoted items are rejected, and 0, -1 and 2.5 fail the checks below.
            val d = p?.takeIf { !it.isString }?.content?.toDoubleOrNull()
            if (d == null || d != floor(d) || d < 1.0 || d > Int.MAX_VALUE.toDouble())
                throw ArgError(k, "items must be positive integers")
            d.toInt()
        }
    }

    fun bool(k: String, default: Boolean): Boolean =
        when (prim(k)?.content?.trim()?.lowercase()) {
            // An absent or null key gives the default, but an empty string gives false; "TRUE" and
            // "True" pass after lowercasing.
            null -> default
            "" -> false
            "true" -> true
            "false" -> false
            else -> throw ArgError(k, "must be a boolean")
        }

    fun ref(located: Boolean = false): Pair<String, String>? {
        val r = str("ref"); val s = str("snapshotId")
        // If both keys are absent, the call has no ref; if only one is given, the error names the
        // missing one.
        if (r == null && s == null) return null
        if (r == null) throw ArgError("ref", "required when snapshotId is given")
        if (s == null) throw ArgError("snapshotId", "required when ref is given")

        if (!REF_RE.matches(r)) throw ArgError("ref", "must look like @e3")
        // A located @vN ref is only accepted when the caller asks for it.
        if (!located && LOCATED_REF.matches(r))
            throw ArgError("ref",
                "@vN from locating on screen can only be tapped or typed into; use an @eN ref from a screen read here")
        // The pair is ordered as ref first, then snapshotId.
        return r to s
    }
}
