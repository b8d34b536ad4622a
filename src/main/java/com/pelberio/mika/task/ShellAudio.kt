package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.shell.AppAudioKey
import com.pelberio.mika.shell.IMikaShell

/**
 * Live [AudioPort] over the Shell's audio surface. Any failure of a Shell call is reported as
 * failure: false from [mute] and [setMode], null from [mode].
 *
 * An app ref that cannot be parsed gives null from [mode], false from [mute] and true from
 * [setMode].
 */
class ShellAudio(private val shell: IMikaShell) : AudioPort {
    override fun mute(packageName: String): Boolean =
        runCatching {
            // runCatching is inline, so this return leaves mute itself with false.
            val (name, userId) = AppAudioKey.parse(packageName) ?: return false
            // The Shell call's own Boolean becomes the result; a null userId uses the call without
            // a user.
            if (userId == null) shell.setAudioMuted(name, true)
            else shell.setAudioMutedInUser(name, userId, true)
        }
            .getOrDefault(false)

    override fun mode(packageName: String): String? =
        runCatching {
            val (name, userId) = AppAudioKey.parse(packageName) ?: return null
            if (userId == null) shell.getAudioMode(name)
            else shell.getAudioModeInUser(name, userId)
        }.getOrNull()

    override fun setMode(packageName: String, mode: String): Boolean =
        runCatching {
            // An unparseable ref returns true here without calling the Shell, unlike mute.
            val (name, userId) = AppAudioKey.parse(packageName) ?: return true
            if (userId == null) shell.setAudioMode(name, mode)
            else shell.setAudioModeInUser(name, userId, mode)
        }
            .getOrDefault(false)
}
