package com.pelberio.mika.license

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.Stubs
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseTest {

    @Test
    fun offlineCodeWithABadSignatureIsRefusedAndStatusStaysInactive() = runBlocking {
        val store = LicenseStore.get(ApplicationProvider.getApplicationContext())
        val forged = "SY1-" + base32("""{"product":"suoyi","plan":"permanent"}""".toByteArray()) +
            "." + base32(ByteArray(64))
        assertTrue(store.redeem(forged) is LicenseStore.RedeemOutcome.Failed)
        assertEquals(LicenseStatus.Inactive, store.statusNow())
        assertFalse(store.isActive())
    }

    @Test
    fun onlineRedeemAndPendingOrderAreRefusedByTheServer() = runBlocking {
        val context: Application = ApplicationProvider.getApplicationContext()
        val store = LicenseStore.get(context)
        val redeem = store.redeem("ABCD-1234")
        assertEquals(LicenseStore.RedeemOutcome.Failed("No such activation code."), redeem)
        assertEquals(LicenseStore.BuyOutcome.Failed("Orders can't be created here."), store.buy("trial"))

        context.getSharedPreferences("suoyi_license", 0).edit().putString("pending_out_trade_no", "T1").commit()
        assertFalse(store.checkPendingOrder())
        assertEquals(null, store.pendingOrder())
        assertFalse(store.isActive())
    }

    @Test
    fun signatureRulesWithAKeyOfTheTestsOwn() {
        val pair = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(java.security.SecureRandom())) }
            .generateKeyPair()
        val public = Base64.getEncoder().encodeToString((pair.public as Ed25519PublicKeyParameters).encoded)
        fun code(payload: String): String {
            val bytes = payload.toByteArray()
            val sig = Ed25519Signer().run {
                init(true, pair.private as Ed25519PrivateKeyParameters)
                update(bytes, 0, bytes.size)
                generateSignature()
            }
            return "sy1-" + base32(bytes).lowercase() + "." + base32(sig)
        }
        val trial = code("""{"product":"suoyi","plan":"trial30","exp":2000}""")
        assertTrue(SuoyiLicense.verifyWith(public, trial, 1000) is SuoyiLicense.Verify.Ok)
        assertTrue(SuoyiLicense.verifyWith(public, trial, 2000) is SuoyiLicense.Verify.Expired)
        val tampered = trial.replaceBefore(".", "sy1-" + base32("""{"product":"suoyi","plan":"trial30","exp":9000}""".toByteArray()))
        assertEquals(SuoyiLicense.Verify.BadSignature, SuoyiLicense.verifyWith(public, tampered, 1000))
        assertEquals(SuoyiLicense.Verify.BadFormat, SuoyiLicense.verifyWith(public, code("""{"product":"suoyi","plan":"permanent","exp":5}"""), 1))
        assertEquals(SuoyiLicense.Verify.BadSignature, SuoyiLicense.verify(trial, 1000))
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startLicenseServer() = Stubs.licenseServer()

        fun base32(bytes: ByteArray): String {
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            val out = StringBuilder()
            var buffer = 0
            var bits = 0
            for (b in bytes) {
                buffer = (buffer shl 8) or (b.toInt() and 0xFF)
                bits += 8
                while (bits >= 5) { bits -= 5; out.append(alphabet[(buffer shr bits) and 31]) }
            }
            if (bits > 0) out.append(alphabet[(buffer shl (5 - bits)) and 31])
            return out.toString()
        }
    }
}
