/*
 * Holds the autonomous flag in a StateFlow, initialised from the JSON file at construction. Each
 * change is written through a temp file and atomic move. A failed write restores the previous
 * value and rethrows.
 */
package com.pelberio.mika.settings

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 自主核准開關的本機持久化:狀態落盤,啟動時回放,改動即時進 [autonomous] flow。
 *
 * 格式是單一 JSON 物件 `{"autonomous": bool}`;讀取失敗或缺欄時預設為 false。
 */
class ApprovalStore(private val file: File) {

    /**
     * A missing file, invalid JSON, a non-object root, a missing key or a non-boolean value all
     * start the flag as false.
     */
    private val _autonomous = MutableStateFlow(
        (runCatching {
            Json.parseToJsonElement(file.readText()) as? JsonObject
        }.getOrNull()?.get("autonomous") as? JsonPrimitive)?.booleanOrNull ?: false,
    )
    val autonomous: StateFlow<Boolean> = _autonomous.asStateFlow()

    /** 寫入新值並落盤;寫入失敗時向上拋出。 */
    @Synchronized
    fun setAutonomous(on: Boolean) {
        val previous = _autonomous.value
        // The new value is published before saving because save reads it from the flow. Collectors
        // may briefly see it before a rollback.
        _autonomous.value = on
        try {
            save()
        } catch (e: Throwable) {
            _autonomous.value = previous
            throw e
        }
    }

    @Synchronized
    private fun save() {
        file.parentFile?.mkdirs()
        // Writing to a sibling temp file and then moving it means the real file is never left
        // half-written.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(buildJsonObject { put("autonomous", _autonomous.value) }.toString())
        Files.move(
            tmp.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
