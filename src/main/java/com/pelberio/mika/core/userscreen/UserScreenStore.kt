package com.pelberio.mika.core.userscreen

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** The screens the user shared, per conversation: `<dir>/<conversation>/<id>.json`, with the screenshot in `<id>.jpg`. */
class UserScreenStore(private val dir: File) {
    /** A saved screen under the [id] messages quote it by. */
    class Saved(val id: String, val screen: UserScreen)

    suspend fun save(conversationId: String, shot: CapturedScreen): Saved = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val folder = File(dir, conversationId).apply { mkdirs() }
        val s = shot.screen.copy(id = id)
        // The screenshot goes first, so a listed screen never points at a missing image.
        File(folder, "$id.jpg").writeBytes(shot.jpeg)
        val lines = JSONArray().apply { s.lines.forEach { put(JSONArray().put(it.x).put(it.y).put(it.text)) } }
        File(folder, "$id.json").writeText(
            JSONObject().put("app", s.app).put("packageName", s.packageName).put("takenAt", s.takenAt)
                .put("blocked", s.blocked).put("lines", lines).toString(),
        )
        Saved(id, s)
    }

    /** The screens shared with [conversationId]. */
    fun source(conversationId: String): UserScreenSource = object : UserScreenSource {
        override suspend fun screen(id: String): UserScreen? = withContext(Dispatchers.IO) {
            val f = file(conversationId, id, "json") ?: return@withContext null
            val o = JSONObject(f.readText())
            val lines = o.getJSONArray("lines").let { a ->
                (0 until a.length()).map { a.getJSONArray(it).let { l -> UserScreen.Line(l.getInt(0), l.getInt(1), l.getString(2)) } }
            }
            UserScreen(id, o.getString("app"), o.optString("packageName").ifEmpty { null }, o.getLong("takenAt"),
                o.getBoolean("blocked"), lines)
        }

        override suspend fun image(id: String): ByteArray? = withContext(Dispatchers.IO) { file(conversationId, id, "jpg")?.readBytes() }
    }

    // Ids come from messages; only the id shape the markup allows names a file.
    private fun file(conversationId: String, id: String, ext: String): File? =
        File(File(dir, conversationId), "$id.$ext").takeIf { ID.matches(id) && it.isFile }

    companion object {
        private val ID = Regex("[A-Za-z0-9_-]{1,64}")
        @Volatile private var instance: UserScreenStore? = null

        /** The process's one store. */
        fun shared(context: Context): UserScreenStore = instance ?: synchronized(this) {
            instance ?: UserScreenStore(File(context.applicationContext.filesDir, "user-screens")).also { instance = it }
        }
    }
}
