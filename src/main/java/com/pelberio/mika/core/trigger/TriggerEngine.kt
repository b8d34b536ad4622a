/*
 * Schedules enabled timer triggers and dispatches due ones, tracking each execution window's state
 * in the store. fire claims due windows, running idle-only triggers only while the device is idle,
 * and marks each window Dispatched, or Unknown if dispatch throws; rearm then hands the earliest
 * next time, or null, to scheduleAlarm.
 */
package com.pelberio.mika.core.trigger

import java.time.ZoneId

/** At-most-once timer scheduler over [TriggerStore]. */
class TriggerEngine(
    private val store: TriggerStore,
    private val scheduleAlarm: (Long?) -> Unit,
    private val isIdle: () -> Boolean = { true },
    private val idleRetryMs: Long = 60_000L,
    private val dispatch: (TriggerDefinition, TriggerWindow) -> Unit,
) {
    fun rearm(nowMs: Long) {
        // Windows still Claimed are marked Unknown with a restart reason before the in-flight set
        // is built.
        store.windows()
            .filter { it.state == TriggerWindowState.Claimed }
            .forEach { store.mark(it.key, TriggerWindowState.Unknown, "process restarted before dispatch confirmation") }
        val deviceIdle = isIdle()
        val existing = store.windows()
        val inFlight = existing
            .filter { it.state == TriggerWindowState.Claimed || it.state == TriggerWindowState.Dispatched || it.state == TriggerWindowState.ActionDispatched }
            .mapTo(mutableSetOf()) { it.triggerId }
        val next = store.all().filter { it.enabled && (it.id in inFlight || !it.slotTaken(existing)) }.map {
            // In-flight triggers retry at now plus idleRetryMs; with now=1000, idleRetryMs=60000
            // and nextAtMs=5000, a busy device gives an idle-only trigger max(61000, 5000)=61000,
            // and an overdue trigger fires at now.
            if (it.id in inFlight) nowMs + idleRetryMs else maxOf(if (it.idleOnly && !deviceIdle) nowMs + idleRetryMs else nowMs, it.nextAtMs)
        }.minOrNull()
        scheduleAlarm(next)
    }

    fun setEnabled(id: String, enabled: Boolean, nowMs: Long): Boolean {
        val startState = store.get(id) ?: return false
        // Enabling fails when slotTaken reports a conflicting window; disabling never does.
        if (enabled && startState.slotTaken(store.windows())) return false
        store.upsert(startState.copy(enabled = enabled)); rearm(nowMs); return true
    }

    fun rezone(nowMs: Long, fromZone: String, toZone: ZoneId) {
        if (fromZone == toZone.id) return
        store.all().filter { it.enabled && it.calendarTime != null && it.calendarZone == fromZone }.forEach {
            store.upsert(it.copy(nextAtMs = nextCalendarAt(it.calendarTime!!, toZone.id, it.calendarDays, nowMs), calendarZone = toZone.id))
        }
        rearm(nowMs)
    }

    fun fire(nowMs: Long) {
        val idle = isIdle()
        store.claimDue(nowMs) { !it.idleOnly || idle }.forEach { window ->
            val trigger = store.get(window.triggerId) ?: return@forEach
            try {
                dispatch(trigger, window)
                store.mark(window.key, TriggerWindowState.Dispatched)
            } catch (e: Exception) {
                // The failure is recorded by exception class name, and the remaining windows still
                // dispatch.
                store.mark(window.key, TriggerWindowState.Unknown, e::class.simpleName)
            }
        }
        rearm(nowMs)
    }
}
