package com.pelberio.mika.settings

import com.pelberio.mika.core.chatgpt.SignInException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Holds the one running sign-in (ChatGPT or an account) on [scope], so it keeps running when the
 * page that started it goes away; publishes its device code and outcome and remembers the last
 * failures for diagnostics.
 */
class ChatGptSignIns(
    private val scope: CoroutineScope,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** A failed sign-in as diagnostics show it. */
    data class Failure(val atMs: Long, val kind: String, val code: String?, val detail: String)

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()
    private val _device = MutableStateFlow<DevicePrompt?>(null)
    val device: StateFlow<DevicePrompt?> = _device.asStateFlow()
    private val _outcome = MutableStateFlow<AccountOutcome?>(null)
    val outcome: StateFlow<AccountOutcome?> = _outcome.asStateFlow()

    private var job: Job? = null

    /** What the running (or last) sign-in connects. */
    @Volatile var target: SignInTarget? = null
        private set

    val devicePrompt: DevicePrompt? get() = _device.value

    @Volatile var lastFailure: Failure? = null
        private set
    @Volatile var lastAccountFailure: Failure? = null
        private set

    /** Runs the ChatGPT sign-in [block]. */
    fun start(block: suspend () -> Unit) {
        start(SignInTarget.ChatGpt, "", "", block)
    }

    /** Runs a sign-in for [target]; false, and nothing runs, while another sign-in is running. */
    @Synchronized
    fun start(target: SignInTarget, notifTitle: String, notifBody: String, block: suspend () -> Unit): Boolean {
        if (_running.value) return false
        this.target = target
        _device.value = null
        _outcome.value = null
        _running.value = true
        val started = scope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
            } finally {
                // A sign-in cancelled and replaced by a newer one leaves the newer one's state alone.
                synchronized(this@ChatGptSignIns) {
                    if (job === coroutineContext.job) {
                        _device.value = null
                        _running.value = false
                    }
                }
            }
        }
        job = started
        started.start()
        return true
    }

    /** Abandons the running sign-in. */
    @Synchronized
    fun cancel() {
        job?.cancel()
        job = null
        _device.value = null
        _running.value = false
    }

    fun recordFailure(e: SignInException) {
        lastFailure = Failure(now(), e.reason.name, e.code, e.detail)
    }

    fun recordAccountFailure(account: String, kind: String, code: String?) {
        lastAccountFailure = Failure(now(), kind, code, account)
    }

    fun showDevice(p: DevicePrompt) {
        _device.value = p
    }

    fun finishAccount(o: AccountOutcome) {
        _outcome.value = o
    }

    /** The page has shown [o]; a newer outcome stays. */
    fun consumeOutcome(o: AccountOutcome) {
        _outcome.compareAndSet(o, null)
    }
}
