package com.pelberio.mika.cap.phone.shell

import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log

import com.pelberio.mika.core.shell.HandoffNonces
import com.pelberio.mika.core.shell.HelperHandoff
import com.pelberio.mika.core.shell.HelperRestoreReport
import com.pelberio.mika.core.shell.NonceSlots
import com.pelberio.mika.core.shell.NonceStore
import com.pelberio.mika.shell.IMikaShell

import java.io.IOException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Mika-side rendezvous with the builtin shell helper.
 *
 *  A helper hands its binder over through [offer]; it is accepted only when the caller's identity,
 *  the installed APK, a nonce and the binder's own reported identity all agree. */
class HelperHub(context: Context) {
    private val app = context.applicationContext

    private val _shell = MutableStateFlow<IMikaShell?>(null)
    val shell: StateFlow<IMikaShell?> = _shell.asStateFlow()

    /** Restore facts last reported by a helper in its handoff. */
    private val _restores = MutableStateFlow<HelperRestoreReport?>(null)
    val restores: StateFlow<HelperRestoreReport?> = _restores.asStateFlow()

    /** Handed to an accepted helper. */
    private val token = Binder()

    /** Mints, consumes and persists every nonce kind. */
    private val nonces: HandoffNonces by lazy {
        // Lazy, so the preferences file is not opened until a nonce is first needed.
        HandoffNonces(PrefsNonceStore(app), SystemClock::elapsedRealtime, SystemClock::uptimeMillis)
    }

    /** Counts resets of the stored nonces. */
    val nonceResets get() = nonces.resets

    /** A fresh launch nonce. */
    fun issueLaunchNonce(): String = nonces.issueLaunch()

    /** The nonce for the USB handoff. */
    fun usbNonce(): String = nonces.usbNonce()

    /** Forget the delivered helper and every nonce. */
    fun forget() {
        nonces.clear()
        _shell.value = null
    }

    /** Opens a devtools socket at [endpoint] through the running helper. */
    fun openDevtoolsSocket(endpoint: String): ParcelFileDescriptor {
        val mika = shell.value ?: throw IOException("phone helper is not running")
        return mika.openDevtoolsSocket(endpoint)
    }

    /** Checks a helper's handoff. Caller identity is supplied by IPC; every extra is untrusted
     *  input and earns nothing until it matches. */
    @Synchronized
    fun offer(extras: Bundle?, callingUid: Int, callingPid: Int): Bundle {
        val presented = extras?.getBinder("binder")
        val failed = HelperHandoff.check(
            callingUid,
            callingPid,
            extras?.getInt("uid", -1) ?: -1,
            extras?.getInt("pid", -1) ?: -1,
            extras?.getString("apk"),
            app.applicationInfo.sourceDir,
            presented != null,
        )
        if (failed != null) return reject(failed)

        val nonce = extras?.getString("nonce")
        // The nonce is only compared here; it is consumed below, after the binder has proved its
        // identity.
        if (!nonces.matches(nonce)) {
            return reject(HelperHandoff.Reject.BadNonce)
        }

        val service = IMikaShell.Stub.asInterface(presented!!)
        // Prove the binder terminates in the calling process before trusting it.
        val deputy = runCatching { service.identity() }.getOrNull()
        if (deputy == null || deputy.size < 2 || deputy[0] != callingUid || deputy[1] != callingPid) {
            return reject(HelperHandoff.Reject.BinderElsewhere)
        }
        // Past every check: consume the nonce.
        val next = nonces.accept(nonce) ?: return reject(HelperHandoff.Reject.BadNonce)
        // Drop the helper once its binder dies; a binder that is already dead is rejected.
        try {
            // compareAndSet, so the death of an older helper never clears a newer one accepted
            // since.
            presented.linkToDeath(IBinder.DeathRecipient { _shell.compareAndSet(service, null) }, 0)
        } catch (e: Exception) {
            return reject(HelperHandoff.Reject.NoBinder)
        }
        // Published only after linkToDeath succeeded, so a binder already dead is never exposed.
        _shell.value = service
        // Restore facts are kept only when "restoredAt" is present; a missing "restores" or
        // "restoreGaveUpAt" reads as 0.
        if (extras != null && extras.containsKey("restoredAt")) {
            _restores.value = HelperRestoreReport(
                extras.getLong("restoredAt"),
                extras.getInt("restores"),
                extras.getLong("restoreGaveUpAt"),
            )
        }
        Log.i(TAG, "helper pid $callingPid handed off")
        return Bundle().apply {
            putBoolean("accepted", true)
            putString("next", next)
            // The same token binder goes to every accepted helper.
            putBinder("token", token)
        }
    }

    /** Logs a rejection and builds its result. */
    private fun reject(why: HelperHandoff.Reject): Bundle {
        Log.w(TAG, "helper handoff rejected: $why")
        return Bundle().apply {
            putBoolean("accepted", false)
            putString("reason", why.name)
        }
    }

    /** Nonce slots in plain SharedPreferences. */
    private class PrefsNonceStore(context: Context) : NonceStore {
        private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * Missing keys load as null nonces and 0 timestamps.
         */
        override fun load() = NonceSlots(
            resume = prefs.getString("resume", null),
            launch = prefs.getString("launch", null),
            launchAt = prefs.getLong("launchAt", 0),
            usb = prefs.getString("usb", null),
            usbAt = prefs.getLong("usbAt", 0),
        )

        /** Written synchronously with [commit]. */
        override fun save(slots: NonceSlots) {
            // commit() blocks until written, so a consumed nonce is on disk before offer()
            // replies.
            prefs.edit()
                .putString("resume", slots.resume)
                .putString("launch", slots.launch)
                .putLong("launchAt", slots.launchAt)
                .putString("usb", slots.usb)
                .putLong("usbAt", slots.usbAt)
                .commit()
        }
    }

    private companion object {
        const val TAG = "MikaHelperHub"
        const val PREFS = "builtin_helper"
    }
}
