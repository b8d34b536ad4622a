package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.shell.AppAudioKey
import com.pelberio.mika.cap.phone.a11y.ownUser
import java.util.HashSet

class AppMuter(
    private val audio: AudioMute,
    private val enabled: () -> Boolean,
    private val mutable: (String) -> Boolean,
    private val onMainScreen: (String, Int?) -> Boolean,
    private val failed: (String) -> Unit,
) {
    // Keys this muter has muted; `early` holds those muted before the app was opened.
    private val muted = HashSet<String>()
    private val early = HashSet<String>()

    // Mutes ahead of the launch, unless already muted, unwanted or on the main screen.
    @Synchronized
    fun beforeOpen(packageName: String, user: Int?) {
        val key = AppAudioKey.of(packageName, user)
        if (key in muted || !wanted(packageName)) return
        // An app already on the main screen is left unmuted and unrecorded, so opened() will try
        // again and report the failure.
        if (onMainScreen(packageName, user)) return
        if (audio.mute(key)) {
            muted += key
            early += key
        }
    }

    // Reports a failure when a wanted, not yet muted app is on the main screen or cannot be muted.
    @Synchronized
    fun opened(packageName: String, user: Int?) {
        val key = AppAudioKey.of(packageName, user)
        // Once the app has opened, a later notOpened() must not undo its mute.
        early -= key
        if (key in muted || !wanted(packageName)) return
        if (!onMainScreen(packageName, user) && audio.mute(key)) {
            muted += key
            return
        }
        failed(packageName)
    }

    // Undoes only a mute made before a launch that never happened.
    @Synchronized
    fun notOpened(packageName: String, user: Int?) {
        val key = AppAudioKey.of(packageName, user)
        // Only a mute still marked early is undone; opened() and release() drop the mark first.
        if (!early.remove(key)) return
        if (audio.restore(key)) muted -= key
    }

    // False = the mute could not be restored.
    fun release(packageName: String, user: Int?): Boolean {
        synchronized(this) {
            val key = AppAudioKey.of(packageName, user)
            early -= key
            // On a failed restore the key stays in muted, so this muter will not mute it again.
            if (audio.restore(key)) muted -= key else return false
        }
        return true
    }

    // Re-checks the live config on every call.
    private fun wanted(packageName: String): Boolean =
        enabled() && mutable(packageName)
}

/** This user id as [AppMuter] takes it: null for the phone's own user, the id for an app copy's. */
internal fun Int.copyUser(): Int? = takeIf { it != ownUser() }
