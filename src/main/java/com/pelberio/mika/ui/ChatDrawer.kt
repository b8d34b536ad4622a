package com.pelberio.mika.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.uiLocale
import com.pelberio.mika.settings.Prerequisites
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle as JavaTextStyle

private const val MAX_RECENT = 50
private val DrawerWidth = 304.dp
private val DrawerShape = RoundedCornerShape(topEnd = 24.dp, bottomEnd = 24.dp)
private val NavShape = RoundedCornerShape(12.dp)
private val SectionText = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp)
private val ConversationTitle = TextStyle(fontSize = 14.5.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
private val ConversationTime = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp)
private val ConversationTag = TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp)

/**
 * Builds the drawer's running, recent and pinned sections from the stored summaries.
 * Running rows come first and are left out of the recent and pinned sections;
 * pinned rows are ordered newest pin first, recent rows are capped at [MAX_RECENT].
 */
fun drawerSections(
    all: List<ConversationSummary>,
    current: CurrentConversation,
    others: List<String>,
    otherTitle: (String) -> String?,
    canSwitch: Boolean,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): DrawerSections {
    val byId = all.associateBy { it.id }
    // Ids with no stored summary get an empty time string.
    fun timeOf(id: String) = byId[id]?.let { conversationTime(it.updatedAt, now, zone) }.orEmpty()
    fun isPinned(id: String) = byId[id]?.pinnedAt != null
    val running = buildList {
        if (current.running) add(DrawerConversation(
            current.id, current.title.ifBlank { tr(R.string.chat_new) }, current.subtitle,
            running = true, isCurrent = true, canSelect = true, updatedAt = timeOf(current.id), pinned = isPinned(current.id),
            pageHost = byId[current.id]?.page?.host, isBranch = byId[current.id]?.branchOf != null,
        ))
        // The current conversation and repeated ids are skipped, so each running id gets only one
        // row.
        others.filter { it != current.id }.distinct().forEach { id ->
            val title = byId[id]?.title ?: otherTitle(id)
            add(DrawerConversation(
                id, title?.let { ChatCopy.plainTitle(it) }?.ifBlank { null } ?: tr(R.string.drawer_running_task), tr(R.string.drawer_running),
                running = true, isCurrent = false, canSelect = canSwitch, updatedAt = timeOf(id), pinned = isPinned(id),
                pageHost = byId[id]?.page?.host, isBranch = byId[id]?.branchOf != null,
            ))
        }
    }
    // Every running row's id goes in this set, so running conversations appear in neither the
    // recent nor the pinned section.
    val knownIds = running.mapNotNull { it.id }.toSet()
    val rest = all.filterNot { it.id in knownIds }
    fun entry(conversation: ConversationSummary) = DrawerConversation(
        conversation.id, ChatCopy.plainTitle(conversation.title), "", running = false,
        isCurrent = conversation.id == current.id, canSelect = canSwitch || conversation.id == current.id,
        updatedAt = conversationTime(conversation.updatedAt, now, zone), pinned = conversation.pinnedAt != null,
        pageHost = conversation.page?.host, isBranch = conversation.branchOf != null,
    )
    return DrawerSections(
        running = running,
        activity = rest.asSequence().filter { it.pinnedAt == null }.take(MAX_RECENT).map(::entry).toList(),
        pinned = rest.filter { it.pinnedAt != null }.sortedByDescending { it.pinnedAt }.map(::entry),
    )
}

fun conversationTime(at: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    val value = Instant.ofEpochMilli(at).atZone(zone)
    val compared = Instant.ofEpochMilli(now).atZone(zone)
    // Days are counted as calendar dates in zone, not 24-hour spans: 23:50 the day before and
    // 00:10 now give dayDelta 1, so "yesterday".
    val dayDelta = compared.toLocalDate().toEpochDay() - value.toLocalDate().toEpochDay()
    return when {
        // Same day, or a timestamp later than now (negative delta), shows clock time, e.g. 9:05.
        dayDelta <= 0L -> "%d:%02d".format(value.hour, value.minute)
        dayDelta == 1L -> tr(R.string.drawer_yesterday)
        // Two to six days back shows the short weekday name in the UI locale.
        dayDelta < 7L -> value.dayOfWeek.getDisplayName(JavaTextStyle.SHORT, uiLocale())
        // A week or more back shows month and day within the same year, and adds the year
        // otherwise.
        value.year == compared.year -> tr(R.string.date_month_day, value.monthValue, value.month.getDisplayName(JavaTextStyle.SHORT, uiLocale()), value.dayOfMonth)
        else -> tr(R.string.date_year_month_day, value.year, value.monthValue, value.month.getDisplayName(JavaTextStyle.SHORT, uiLocale()), value.dayOfMonth)
    }
}

/** Hint text and ready flag: whether a task can start, then whether the phone is ready. */
fun readiness(check: Prerequisites.Check): Pair<String, Boolean> {
    return when {
        // Start ability is checked first, so its hint wins when both checks fail.
        !check.canStartTask -> tr(R.string.chat_cannot_start) to false
        !check.phoneReady -> tr(R.string.drawer_phone_not_ready) to false
        else -> tr(R.string.all_ready) to true
    }
}

/**
 * Capsule lifecycle as plain values: expanded shows the text at full scale,
 * collapsed hides the text at zero scale.
 */
data class CapsuleMotion(val textVisible: Boolean, val containerScale: Float)

const val MENU_IN_MS = 200
const val MENU_OUT_MS = 140
fun capsuleMotion(expanded: Boolean): CapsuleMotion {
    return if (expanded) CapsuleMotion(textVisible = true, containerScale = 1f)
    else CapsuleMotion(textVisible = false, containerScale = 0f)
}

/** Label and chip describing a feed's task scope. */
data class FeedScope(val label: String, val chip: String, val chipIsCurrentPage: Boolean)
