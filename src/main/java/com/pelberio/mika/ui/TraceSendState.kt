package com.pelberio.mika.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelberio.mika.core.trace.TraceArchive
import com.pelberio.mika.record.OtlpReceipt
import com.pelberio.mika.record.OtlpSender
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** One archive's OTLP upload: whether it is in flight, the collector's answer, or that it failed. */
class TraceSendState : ViewModel() {
    var busy by mutableStateOf(false)
        private set
    var receipt by mutableStateOf<OtlpReceipt?>(null)
        private set
    var failed by mutableStateOf(false)
        private set

    /** Uploads [archive] to [endpoint] with the header [name]: [value]; a second call while busy is ignored. */
    fun send(archive: TraceArchive, endpoint: String, name: String, value: String) {
        if (busy) return
        busy = true
        receipt = null
        failed = false
        viewModelScope.launch {
            try {
                receipt = OtlpSender.send(archive, endpoint, name, value)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                failed = true
            } finally {
                busy = false
            }
        }
    }
}
