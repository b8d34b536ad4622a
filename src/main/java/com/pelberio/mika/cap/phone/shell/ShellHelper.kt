package com.pelberio.mika.cap.phone.shell

import android.content.Context
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.view.Display
import android.view.Surface
import com.pelberio.mika.shell.IMikaShell
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The helper's side of [IMikaShell]: runs as the shell user (started over adb or USB) and does for
 * Mika what only the shell may. Task and audio facts come from the platform's own shell commands.
 * The apps' audio modes before a mute are kept in [ledgerFile] until their unmute.
 */
class ShellHelper(
    private val context: Context,
    ledgerFile: File? = File("/data/local/tmp", "mika-audio-ledger"),
) : IMikaShell.Stub() {
    private val displays = ConcurrentHashMap<Int, VirtualDisplay>()
    /** Each display's capture buffer size, as created. */
    private val buffers = ConcurrentHashMap<Int, Pair<Int, Int>>()
    private val handler = Handler(Looper.getMainLooper())
    private val ledger = AudioMuteLedger(ledgerFile)

    /** The hidden system service [name] as its AIDL interface [type]; null where it can't be had. */
    private fun service(name: String, type: String): Any? = runCatching {
        val binder = Class.forName("android.os.ServiceManager").getMethod("getService", String::class.java).invoke(null, name)
        Class.forName("$type\$Stub").getMethod("asInterface", IBinder::class.java).invoke(null, binder)
    }.getOrNull()

    /** Displays in a display group of their own are poked awake while they capture. */
    private val awake = DisplayAwake(poke(), repeat = { task ->
        val loop = object : Runnable {
            override fun run() {
                task.run()
                handler.postDelayed(this, DisplayAwake.PERIOD_MS)
            }
        }
        handler.post(loop)
        ({ handler.removeCallbacks(loop) })
    })

    /** A touch on the display through the power manager's per-display `userActivity`. */
    private fun poke(): (Int) -> Boolean {
        val power = service("power", "android.os.IPowerManager")
        val method = power?.let { DisplayAwake.userActivityMethod(it.javaClass) } ?: return { false }
        return { id -> runCatching { method.invoke(power, id, SystemClock.uptimeMillis(), DisplayAwake.EVENT_TOUCH, 0) }.isSuccess }
    }

    /** Turns the helper's displays to the app on them at each task-stack change, while there are any. */
    private var orientation: DisplayOrientationWatch? = null

    override fun identity(): IntArray = intArrayOf(Process.myUid(), Process.myPid())

    override fun exec(command: String, displayId: Int): Bundle {
        val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true)
            .apply { environment()["MIKA_DISPLAY_ID"] = displayId.toString() }
            .start()
        process.outputStream.close()
        val output = StringBuffer()
        val pump = Thread {
            runCatching {
                process.inputStream.bufferedReader().use { reader ->
                    val chunk = CharArray(8192)
                    while (true) {
                        val n = reader.read(chunk)
                        if (n < 0) break
                        output.append(chunk, 0, n)
                    }
                }
            }
        }.apply { isDaemon = true; start() }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(COMMAND_TIMEOUT_S)
        val exit = if (process.waitFor(COMMAND_TIMEOUT_S, TimeUnit.SECONDS)) process.exitValue() else {
            process.destroyForcibly()
            -1
        }
        pump.join(TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()).coerceAtLeast(1))
        return Bundle().apply {
            putInt("exitCode", exit)
            putString("output", output.toString())
        }
    }

    private fun run(command: String): String? =
        exec(command, -1).takeIf { it.getInt("exitCode") == 0 }?.getString("output")

    override fun createDisplay(surface: Surface, width: Int, height: Int, dpi: Int): Int {
        val manager = context.getSystemService(DisplayManager::class.java) ?: return -1
        val display = manager.createVirtualDisplay(
            "mika-agent", width, height, dpi, surface,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
        ) ?: return -1
        val id = display.display.displayId
        displays[id] = display
        buffers[id] = width to height
        val ownGroup = runCatching { Display::class.java.getField("FLAG_OWN_DISPLAY_GROUP").getInt(null) }.getOrDefault(1 shl 8)
        if (DisplayAwake.needed(display.display.flags, ownGroup, null)) awake.start(id)
        synchronized(this) {
            if (orientation == null) {
                val tasks = runCatching { Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null) }.getOrNull()
                orientation = tasks?.let { t -> DisplayOrientationWatch(t, { displays.isNotEmpty() }) { syncOrientation(t) } }
            }
        }
        return id
    }

    override fun releaseDisplay(displayId: Int) {
        awake.stop(displayId)
        buffers.remove(displayId)
        displays.remove(displayId)?.release()
        synchronized(this) {
            if (displays.isEmpty()) orientation?.close().also { orientation = null }
        }
    }

    /** Rotates each display whose capture buffer disagrees with the orientation of the app on top of it. */
    private fun syncOrientation(tasks: Any) {
        for ((id, display) in displays) {
            val (width, height) = buffers[id] ?: continue
            val app = runCatching {
                (tasks.javaClass.getMethod("getAllRootTaskInfosOnDisplay", Int::class.javaPrimitiveType).invoke(tasks, id) as List<*>)
                    .firstNotNullOfOrNull { it?.javaClass?.getField("bounds")?.get(it) as? Rect }
            }.getOrNull() ?: continue
            val turn = DisplayOrientation.rotation(width, height, display.display.rotation, app.width(), app.height()) ?: continue
            run("wm user-rotation -d $id lock $turn")
        }
    }

    /**
     * Sorts the apps on the agent's display before it goes ([AppsAfterTask.decide]): a kept app moves to
     * the main display behind what the user has in front, the others are closed. Null when the display
     * cannot be read.
     */
    override fun finishDisplay(displayId: Int, keep: Array<String>, close: Array<String>): Bundle? {
        val section = displaySection(displayId) ?: return null
        val me = Process.myUid() / PER_USER_RANGE
        val types = TASK_TYPE.findAll(section).associate { it.groupValues[1].toInt() to it.groupValues[2] }
        // The top activity of each task names its app and user.
        val apps = USER_TASK.findAll(section).distinctBy { it.groupValues[3] }.associate { it.groupValues[3].toInt() to (it.groupValues[2] to it.groupValues[1].toInt()) }
        val playing = playingUids()
        val tasks = apps.map { (id, app) ->
            val (pkg, user) = app
            AppsAfterTask.Task(id, listOfNotNull(AppsAfterTask.keyOf(pkg, user, me)), types[id]?.let { it == "standard" } ?: true,
                pkg == context.packageName, playing?.let { p -> uidOf(pkg, user)?.let { it in p } }, playAudio(pkg, user.takeIf { it != me }) == "ignore")
        }
        val fates = AppsAfterTask.decide(tasks, AppsAfterTask.normalize(keep, me), AppsAfterTask.normalize(close, me))
        // What plays now, just before the moves: a kept app that began playing is closed after all.
        val playingNow = playingUids()
        val front = topTaskId(Display.DEFAULT_DISPLAY)
        val kept = mutableListOf<String>()
        val closed = mutableListOf<String>()
        val notes = linkedSetOf<String>()
        if (playing == null) notes += AppsAfterTask.NOTE_PLAYBACK_UNKNOWN
        for (decided in fates) {
            val (pkg, user) = apps.getValue(decided.task.id)
            var fate = AppsAfterTask.recheck(decided, playingNow?.let { p -> uidOf(pkg, user)?.let { it in p } })
            if (fate.keep) {
                if (run("am display move-stack ${fate.task.id} ${Display.DEFAULT_DISPLAY}") == null) {
                    fate = fate.copy(keep = false, why = AppsAfterTask.Why.MoveUnsupported)
                    notes += AppsAfterTask.NOTE_MOVE_UNSUPPORTED
                } else {
                    // What the user had in front goes back in front of the kept app.
                    if (front >= 0) run("am display move-stack $front ${Display.DEFAULT_DISPLAY}")
                    when (topTaskId(Display.DEFAULT_DISPLAY)) {
                        -1 -> notes += AppsAfterTask.NOTE_SETTLE_UNKNOWN
                        fate.task.id -> {
                            fate = fate.copy(keep = false, why = AppsAfterTask.Why.StillInFront)
                            notes += AppsAfterTask.NOTE_STILL_IN_FRONT
                        }
                        else -> notes += AppsAfterTask.NOTE_LEFT_HIDDEN
                    }
                }
            }
            if (fate.keep) kept += fate.key else {
                run("am stack remove ${fate.task.id}")
                closed += AppsAfterTask.closedEntry(fate)
            }
        }
        return Bundle().apply {
            putStringArray(AppsAfterTask.KEY_KEPT, kept.toTypedArray())
            putStringArray(AppsAfterTask.KEY_CLOSED, closed.toTypedArray())
            putString(AppsAfterTask.KEY_NOTE, notes.joinToString("; ").ifEmpty { null })
        }
    }

    /** The uids with a started player; null when `dumpsys audio` does not tell. */
    private fun playingUids(): Set<Int>? = run("dumpsys audio")?.let { AppsAfterTask.playingUids(it) }

    /** The uid of [pkg] for [user], from its app id as `pm list packages -U` gives it. */
    private fun uidOf(pkg: String, user: Int): Int? =
        Regex("""package:${Regex.escape(pkg)} uid:(\d+)""").find(run("pm list packages -U $pkg").orEmpty())
            ?.groupValues?.get(1)?.toInt()?.let { user * PER_USER_RANGE + it % PER_USER_RANGE }

    /** The lines of `dumpsys activity activities` for [displayId]. */
    private fun displaySection(displayId: Int): String? {
        val dump = run("dumpsys activity activities") ?: return null
        val start = Regex("""Display #$displayId\b""").find(dump)?.range?.first ?: return null
        val end = Regex("""\n\s*Display #\d+""").find(dump, start + 1)?.range?.first ?: dump.length
        return dump.substring(start, end)
    }

    override fun topTaskId(displayId: Int): Int =
        displaySection(displayId)?.let { TASK_RECORD.find(it)?.groupValues?.get(2)?.toInt() } ?: -1

    override fun packageOfTask(taskId: Int): String? {
        val dump = run("dumpsys activity activities") ?: return null
        return TASK_RECORD.findAll(dump).firstOrNull { it.groupValues[2].toInt() == taskId }
            ?.groupValues?.get(1)?.substringBefore('/')
    }

    override fun topActivity(displayId: Int): String? =
        displaySection(displayId)?.let { TASK_RECORD.find(it)?.groupValues?.get(1) }

    /** User ids from `pm list users`, as `UserInfo{10:Work profile:...}` lines give them. */
    private fun users(): List<Int> =
        USER.findAll(run("pm list users").orEmpty()).map { it.groupValues[1].toInt() }.toList()

    override fun appCopyUsers(): Bundle? {
        val others = otherUsers()
        return Bundle().apply {
            putIntArray("users", others)
            putString("summary", others.joinToString(prefix = "users: "))
        }
    }

    override fun otherUsers(): IntArray {
        val me = Process.myUid() / PER_USER_RANGE
        return users().filter { it != me }.toIntArray()
    }

    override fun openDevtoolsSocket(endpoint: String): ParcelFileDescriptor {
        val socket = LocalSocket()
        try {
            socket.connect(LocalSocketAddress(endpoint, LocalSocketAddress.Namespace.ABSTRACT))
            return ParcelFileDescriptor.dup(socket.fileDescriptor)
        } finally {
            socket.close()
        }
    }

    private fun user(userId: Int?) = if (userId == null) "" else "--user $userId "

    private fun setPlayAudio(packageName: String, userId: Int?, mode: String): Boolean =
        run("cmd appops set ${user(userId)}$packageName PLAY_AUDIO $mode") != null

    private fun playAudio(packageName: String, userId: Int?): String? =
        run("cmd appops get ${user(userId)}$packageName PLAY_AUDIO")
            ?.let { AudioMuteLedger.parseSetMode(it) ?: "default" }

    /** A mute notes the app's mode first; an unmute writes that mode back ("allow" when none was noted) and forgets it. */
    private fun setMuted(packageName: String, userId: Int?, muted: Boolean): Boolean {
        val key = AppAudioKey.of(packageName, userId)
        if (muted) {
            if (!ledger.contains(key)) ledger.put(key, playAudio(packageName, userId) ?: return false)
            return setPlayAudio(packageName, userId, "ignore")
        }
        return setPlayAudio(packageName, userId, AudioMuteLedger.restoreMode(ledger.get(key))).also { if (it) ledger.remove(key) }
    }

    override fun setAudioMuted(packageName: String, muted: Boolean) = setMuted(packageName, null, muted)

    override fun setAudioMutedInUser(packageName: String, userId: Int, muted: Boolean) = setMuted(packageName, userId, muted)

    override fun getAudioMode(packageName: String) = playAudio(packageName, null)

    override fun getAudioModeInUser(packageName: String, userId: Int) = playAudio(packageName, userId)

    override fun setAudioMode(packageName: String, mode: String) = setPlayAudio(packageName, null, mode)

    override fun setAudioModeInUser(packageName: String, userId: Int, mode: String) =
        setPlayAudio(packageName, userId, mode)

    private companion object {
        const val COMMAND_TIMEOUT_S = 60L
        const val PER_USER_RANGE = 100_000
        /** `ActivityRecord{... u0 com.app/.Main t42}`: component and task id. */
        val TASK_RECORD = Regex("""ActivityRecord\{\S+ u\d+ (\S+/\S+) t(\d+)""")
        /** The same with its user: user, component and task id. */
        val USER_TASK = Regex("""ActivityRecord\{\S+ u(\d+) (\S+)/\S+ t(\d+)""")
        /** `Task{... #42 type=standard ...}`: task id and activity type. */
        val TASK_TYPE = Regex("""Task\{\S+ #(\d+) type=(\w+)""")
        val USER = Regex("""UserInfo\{(\d+):""")
    }
}
