package com.pelberio.mika.settings

/** How one of Mika's notification channels reaches the user; [warn] when that keeps a task notice from being seen. */
data class ChannelRow(val level: Level, val warn: Boolean) {
    enum class Level { On, Lowered, Off }
}

/** Mika's notifications at a glance: allowed for the app, each task channel, and one summary. */
data class NotificationOverview(
    val appAllowed: Boolean,
    val attention: ChannelRow,
    val result: ChannelRow,
    val progress: ChannelRow,
    val summary: Summary,
) {
    enum class Summary { Allowed, Lowered, Blocked }
}

fun notificationOverview(status: SystemStatus): NotificationOverview {
    val allowed = status.notificationsAllowed
    fun row(lowered: Boolean, matters: Boolean) = when {
        !allowed -> ChannelRow(ChannelRow.Level.Off, matters)
        lowered -> ChannelRow(ChannelRow.Level.Lowered, matters)
        else -> ChannelRow(ChannelRow.Level.On, false)
    }
    val summary = when {
        !allowed -> NotificationOverview.Summary.Blocked
        status.attentionLowered || status.resultLowered -> NotificationOverview.Summary.Lowered
        else -> NotificationOverview.Summary.Allowed
    }
    // Progress is a quiet channel on purpose; only its being blocked with the app is reported.
    return NotificationOverview(allowed, row(status.attentionLowered, true), row(status.resultLowered, true), row(false, false), summary)
}
