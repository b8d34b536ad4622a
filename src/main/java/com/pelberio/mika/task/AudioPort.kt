package com.pelberio.mika.task

/** An app's audio as [AudioMute] changes it; apps are named by `AppAudioKey` refs. */
interface AudioPort {
    fun mute(packageName: String): Boolean

    /** The app's current audio mode, or null when it can't be read. */
    fun mode(packageName: String): String?

    fun setMode(packageName: String, mode: String): Boolean
}
