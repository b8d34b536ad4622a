package com.pelberio.mika.replay

import android.content.Context
import com.pelberio.mika.core.replay.Route
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The saved routes, one JSON file. */
class FileRouteStore(private val file: File) {
    private val lock = Any()

    fun all(): List<Route> = synchronized(lock) {
        if (!file.exists()) emptyList() else json.decodeFromString(serializer, file.readText())
    }

    fun count(): Int = all().size

    fun clear() = synchronized(lock) {
        file.delete()
        Unit
    }

    /** Saves [route] in place of any route of the same goal. */
    fun putReplacing(route: Route) = synchronized(lock) {
        write(all().filterNot { sameGoal(it.goal, route.goal) } + route)
    }

    /** Rewrites route [id] with [change]; an unknown id changes nothing. */
    fun update(id: String, change: (Route) -> Route) = synchronized(lock) {
        val routes = all()
        if (routes.any { it.id == id }) write(routes.map { if (it.id == id) change(it) else it })
    }

    private fun write(routes: List<Route>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(serializer, routes))
        if (!tmp.renameTo(file)) error("cannot replace $file")
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val serializer = ListSerializer(Route.serializer())
        @Volatile private var instance: FileRouteStore? = null

        /** Goals are one goal whatever their spacing. */
        fun sameGoal(a: String, b: String) = norm(a) == norm(b)

        internal fun norm(s: String) = s.trim().replace(Regex("\\s+"), " ")

        /** The process's one store. */
        fun shared(context: Context): FileRouteStore = instance ?: synchronized(this) {
            instance ?: FileRouteStore(File(context.applicationContext.filesDir, "routes/routes.json")).also { instance = it }
        }
    }
}
