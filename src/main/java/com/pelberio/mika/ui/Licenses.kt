package com.pelberio.mika.ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** The software the app is built from, for the open-source licences page ([LicensesScreen]). */
object Licenses {
    data class Entry(val name: String, val license: String, val note: String)

    val ENTRIES: List<Entry> = listOf(
        Entry("Mika", "Apache-2.0", "This app."),
        Entry("Kotlin standard library, kotlinx.coroutines, kotlinx.serialization", "Apache-2.0", "JetBrains s.r.o. and contributors."),
        Entry("AndroidX and Jetpack Compose", "Apache-2.0", "The Android Open Source Project."),
        Entry("OkHttp and Okio", "Apache-2.0", "Square, Inc."),
        Entry("OpenTelemetry protocol", "Apache-2.0", "The OpenTelemetry Authors."),
        Entry("Protocol Buffers", "BSD-3-Clause", "Google LLC."),
        Entry("Bouncy Castle", "MIT", "The Legion of the Bouncy Castle Inc."),
        Entry("commonmark-java", "BSD-2-Clause", "Atlassian Pty Ltd and contributors."),
    )

    /** The packages of a runtime bundled as assets: a JSON array of {name, license, note}; entries without a name are skipped. */
    fun runtimePackages(json: String): List<Entry> = Json.parseToJsonElement(json).jsonArray.mapNotNull { item ->
        val o = item as? JsonObject ?: return@mapNotNull null
        val name = o["name"]?.jsonPrimitive?.content ?: return@mapNotNull null
        Entry(name, o["license"]?.jsonPrimitive?.content.orEmpty(), o["note"]?.jsonPrimitive?.content.orEmpty())
    }
}
