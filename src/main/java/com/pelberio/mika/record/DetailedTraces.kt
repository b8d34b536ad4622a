/*
 * Stores trace-recording settings in private preferences and controls a TraceStore kept under the
 * app's no-backup directory. A caller takes a ticket before a run and passes it to start. Any
 * change to enabled in between raises the generation, so a stale ticket gets no trace.
 */
package com.pelberio.mika.record

import android.content.Context
import android.content.SharedPreferences

import com.pelberio.mika.core.trace.RunTrace
import com.pelberio.mika.core.trace.TraceStore

import java.io.File

class DetailedTraces(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("trace_settings", Context.MODE_PRIVATE)
    private var generation = 0L

    var limitMiB: Int
        get() = prefs.getInt("limit_mib", 100)
        @Synchronized
        set(value) {
            require(value > 0)
            // The store limit is updated before the preference is saved, converting MiB to bytes,
            // so 100 becomes 104857600.
            store.setStorageLimit(value * 1048576L)
            prefs.edit().putInt("limit_mib", value).apply()
        }

    val store: TraceStore =
        TraceStore(File(context.noBackupFilesDir, "harness-traces"), limitBytes = limitMiB * 1048576L)

    @set:Synchronized
    var enabled: Boolean
        get() = supportedBuild && prefs.getBoolean("enabled", false)
        set(value) {
            if (!supportedBuild || value == enabled) return
            // Each real change increments generation, so tickets issued earlier stop matching in
            // start; a ticket of 3 followed by off and then on leaves generation at 5.
            generation++
            prefs.edit().putBoolean("enabled", value).apply()
            if (!value) store.stopAll()
        }

    @Synchronized
    fun ticket(): Long? = generation.takeIf { enabled }

    @Synchronized
    internal fun start(ticket: Long?, runId: String): RunTrace? =
        store.takeIf { ticket == generation && enabled }?.start(runId)

    companion object {
        val supportedBuild = false
    }
}
