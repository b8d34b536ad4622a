package com.pelberio.mika.cap.phone.a11y

import com.pelberio.mika.core.uistate.AppCopy
import com.pelberio.mika.shell.IMikaShell

/** Copies of the phone's launchable apps under other users (work profile, app clones), read through the helper. */
object AppCopyReader {
    /** The copies of [apps] (package, label) in every user the helper reports; null when it can't tell. */
    fun read(shell: IMikaShell, apps: List<Pair<String, String>>): List<AppCopy>? {
        val users = shell.appCopyUsers()?.getIntArray("users") ?: return null
        val wanted = apps.mapTo(HashSet()) { it.first }
        return users.flatMap { user ->
            val out = shell.exec("pm list packages --user $user", -1)
            if (out.getInt("exitCode", -1) != 0) return null
            out.getString("output").orEmpty().lineSequence()
                .map { it.trim().removePrefix("package:") }
                .filter { it in wanted }
                .map { AppCopy(it, user) }
                .toList()
        }
    }
}
