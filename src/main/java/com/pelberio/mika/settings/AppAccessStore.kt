/*
 * Keeps per-package block, share and classification settings in memory and mirrors them to a
 * versioned JSON file. Each public mutator goes through update, which refuses edits while the
 * state is unavailable, bumps the revision and hands off to persist. Persist writes a temp file,
 * atomically moves it over the real one, and only then publishes the new state to the flow.
 * Mutators and protectUi share this object's monitor. A separate nestable counter drives the
 * sensitiveUi flag.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.access.AppAccessPolicy
import com.pelberio.mika.core.access.AppAccessState
import com.pelberio.mika.core.access.AppCategory
import com.pelberio.mika.core.access.AppClassification
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** 應用程式權限與資料分類的本機狀態。檔案毀損時標為不可用(fail closed)。 */
class AppAccessStore(private val file: File) : AppAccessPolicy {
    /**
     * A missing file yields the default state. A file that fails to parse yields available =
     * false.
     */
    private val mutable = MutableStateFlow(load())
    val state: StateFlow<AppAccessState> = mutable.asStateFlow()

    /** 由 [protectUi] 控制的瞬時敏感 UI 旗標;不是檔案毀損時的 fail-closed 狀態。 */
    @Volatile
    var sensitiveUi: Boolean = false
        private set

    /**
     * Counts outstanding protectUi holds. It is read and written only under this object's monitor.
     */
    private var sensitiveCount = 0

    override fun current(): AppAccessState = mutable.value

    /** 可巢狀的持有；最後一個持有釋放後才退出安全場景。 */
    @Synchronized
    fun protectUi(): AutoCloseable {
        sensitiveCount++
        sensitiveUi = true
        // Each handle can be closed only once. With two holds open, closing one leaves the count
        // at 1 and sensitiveUi true. Closing the other drops it to 0 and false. Closing either
        // again changes nothing.
        var released = false
        return AutoCloseable {
            synchronized(this@AppAccessStore) {
                if (!released) {
                    released = true
                    sensitiveCount--
                    sensitiveUi = sensitiveCount > 0
                }
            }
        }
    }

    @Synchronized
    fun setBlocked(pkg: String, blocked: Boolean) = update { s ->
        val next = if (blocked) s.blocked + pkg else s.blocked - pkg
        // Blocking or unblocking a package always clears its share permission.
        s.copy(blocked = next, shareAllowed = s.shareAllowed - pkg)
    }

    @Synchronized
    fun allowAll() = update { it.copy(blocked = emptySet(), shareAllowed = emptySet()) }

    @Synchronized
    fun setShareAllowed(pkg: String, allowed: Boolean) = update { s ->
        s.copy(shareAllowed = if (allowed) s.shareAllowed + pkg else s.shareAllowed - pkg)
    }

    @Synchronized
    fun classify(values: Map<String, AppClassification>) = update { s ->
        s.copy(
            classifications = s.classifications + values.filterNot {
                // Drops an incoming automatic classification if the stored one for that package is
                // manual. Incoming manual entries always overwrite. For example, a stored manual
                // entry survives an automatic update but is replaced by a manual one.
                !it.value.manual && s.classifications[it.key]?.manual == true
            },
        )
    }

    /** 將指定套件全部阻擋,並撤銷其分享權限。 */
    @Synchronized
    fun blockPackages(packages: Set<String>) = update { s ->
        s.copy(blocked = s.blocked + packages, shareAllowed = s.shareAllowed - packages)
    }

    @Synchronized fun reset() {
        // Skips the available check and writes a fresh default state, so this is how an
        // unavailable store becomes editable again.
        persist(AppAccessState(revision = current().revision + 1))
    }

    private fun update(change: (AppAccessState) -> AppAccessState) {
        // Throws IllegalStateException while the loaded file was unreadable.
        check(current().available) { "Application access settings must be reset before editing." }
        persist(change(current()).copy(revision = current().revision + 1))
    }

    private fun persist(next: AppAccessState) {
        file.parentFile?.mkdirs()
        val json = buildJsonObject {
            put("version", 1)
            // Sorting keeps the file contents deterministic for the same state.
            put("blocked", JsonArray(next.blocked.sorted().map { JsonPrimitive(it) }))
            put("shareAllowed", JsonArray(next.shareAllowed.sorted().map { JsonPrimitive(it) }))
            putJsonObject("classifications") {
                next.classifications.toSortedMap().forEach { (pkg, c) ->
                    putJsonObject(pkg) {
                        put("category", c.category.name)
                        put("reason", c.reason)
                        put("manual", c.manual)
                    }
                }
            }
        }
        // The temp file sits in the same directory so the atomic move stays within one filesystem.
        // If the write or move throws, the flow keeps the previous state.
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeText(json.toString())
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        mutable.value = next
    }

    private fun load(): AppAccessState {
        if (!file.exists()) return AppAccessState()
        return runCatching {
            val root = Json.parseToJsonElement(file.readText()).jsonObject
            // A missing or different version throws here. runCatching turns that into the
            // unavailable state.
            require(root["version"]?.jsonPrimitive?.int == 1)
            // A missing key, a non-object entry or an unknown category name throws and also makes
            // the state unavailable.
            val classifications = root.getValue("classifications").jsonObject.mapValues { (_, raw) ->
                raw.jsonObject.let {
                    AppClassification(
                        category = AppCategory.valueOf(it.getValue("category").jsonPrimitive.content),
                        reason = it.getValue("reason").jsonPrimitive.content,
                        manual = it.getValue("manual").jsonPrimitive.boolean,
                    )
                }
            }
            // Revision and available are not read from the file and take their defaults.
            AppAccessState(
                blocked = root.strings("blocked"),
                shareAllowed = root.strings("shareAllowed"),
                classifications = classifications,
            )
        }.getOrDefault(AppAccessState(available = false))
    }

    /**
     * Duplicate entries in the array collapse into one.
     */
    private fun JsonObject.strings(key: String): Set<String> = getValue(key).jsonArray.map {
        it.jsonPrimitive.content
    }.toSet()
}
