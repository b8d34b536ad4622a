package com.pelberio.mika.confirm

import android.app.Application
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.i18n.initI18n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfirmationNotifierTest {
    private class Target : Service() {
        override fun onBind(intent: Intent?): IBinder? = null
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val pay = TaskState.WaitingConfirmation(
        ConfirmationRequest(IrrevAction.pay, "Pay button", "Pay for 2 tickets", "€30", "org.example.tickets"),
    )

    @Test
    fun approveAndDeclineCarryTheRequestKeyAndTheRun() {
        initI18n(app)
        val open = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        val n = ConfirmationNotifier.build(app, "attention", pay, Target::class.java, "APPROVE", "DECLINE", open, 100, "run" to "k1", false)

        assertEquals("Make this payment?", n.extras.getString("android.title"))
        // Not installed, the app is named by its package.
        assertEquals("Pay for 2 tickets\nAmount: €30\nIn org.example.tickets", n.extras.getCharSequence("android.text").toString())
        val sent = n.actions.map { shadowOf(it.actionIntent).savedIntent }
        assertEquals(listOf("APPROVE", "DECLINE"), sent.map { it.action })
        sent.forEach {
            assertEquals(ConfirmationNotifier.requestKey(pay), it.getIntExtra("confirmation_request", 0))
            assertEquals("k1", it.getStringExtra("run"))
        }
        // Another request never answers to this key.
        val other = TaskState.WaitingConfirmation(pay.request.copy(amount = "€300"))
        assertEquals(ConfirmationNotifier.requestKey(pay), ConfirmationNotifier.requestKey(pay.copy()))
        assertNotEquals(ConfirmationNotifier.requestKey(pay), ConfirmationNotifier.requestKey(other))
    }
}
