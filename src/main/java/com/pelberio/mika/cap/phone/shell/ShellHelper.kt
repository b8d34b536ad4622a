package com.pelberio.mika.cap.phone.shell

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.Process
import android.view.Surface
import com.pelberio.mika.shell.IMikaShell
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The helper's side of [IMikaShell]: runs as the shell user (started over adb or USB) and does for
 * Mika what only the shell may. Task and audio facts come from the platform's own shell commands.
 */
class ShellHelper(private val context: Context) : IMikaShell.Stub() {
    private val displays = ConcurrentHashMap<Int, VirtualDisplay>()

    override fun identity(): IntArray = intArrayOf(Process.myUid(), Process.myPid())

    override fun exec(command: String, displayId: Int): Bundle {
        val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true)
            .apply { environment()["MIKA_DISPLAY_ID"] = displayId.toString() }
            .start()
        process.outputStream.close()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val exit = if (process.waitFor(COMMAND_TIMEOUT_S, TimeUnit.SECONDS)) process.exitValue() else {
            process.destroyForcibly()
            -1
        }
        return Bundle().apply {
            putInt("exitCode", exit)
            putString("output", output)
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
        return id
    }

    override fun releaseDisplay(displayId: Int) {
        displays.remove(displayId)?.release()
    }

    /** Apps on the display are closed with it; none is kept apart by this helper. */
    override fun finishDisplay(displayId: Int, keep: Array<String>, close: Array<String>): Bundle? = null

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
        socket.connect(LocalSocketAddress(endpoint, LocalSocketAddress.Namespace.ABSTRACT))
        return ParcelFileDescriptor.dup(socket.fileDescriptor).also { socket.close() }
    }

    private fun user(userId: Int?) = if (userId == null) "" else "--user $userId "

    private fun setPlayAudio(packageName: String, userId: Int?, mode: String): Boolean =
        run("cmd appops set ${user(userId)}$packageName PLAY_AUDIO $mode") != null

    private fun playAudio(packageName: String, userId: Int?): String? =
        run("cmd appops get ${user(userId)}$packageName PLAY_AUDIO")
            ?.let { Regex("""PLAY_AUDIO: (\w+)""").find(it)?.groupValues?.get(1) ?: "default" }

    override fun setAudioMuted(packageName: String, muted: Boolean) =
        setPlayAudio(packageName, null, if (muted) "ignore" else "allow")

    override fun setAudioMutedInUser(packageName: String, userId: Int, muted: Boolean) =
        setPlayAudio(packageName, userId, if (muted) "ignore" else "allow")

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
        val USER = Regex("""UserInfo\{(\d+):""")
    }
}
