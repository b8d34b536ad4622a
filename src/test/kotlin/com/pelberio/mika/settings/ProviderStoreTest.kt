package com.pelberio.mika.settings

import android.app.Application
import com.pelberio.mika.Stubs
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ListFailure
import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.oauth.AccountSession
import com.pelberio.mika.core.oauth.XaiAuth
import java.io.File
import java.nio.file.Files
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProviderStoreTest {
    private val dir: File = Files.createTempDirectory("providers").toFile()
    private val cipher = AesGcmKeyCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") }
    private val base = "http://localhost:${Stubs.port("stubs/llm/llm_stub.py", "--host", "localhost", "--port", "0")}/v1"
    private val caps = Capabilities(toolCalls = true, vision = false, contextTokens = 128_000)

    private fun store() = ProviderStore(dir, cipher)

    @Test
    fun anOpenAiCompatibleProviderIsListedTestedAndSavedWithItsRolesAndAnEncryptedKey() = runBlocking {
        val store = store()
        val kind = ProviderConfig.Kind.OpenAiCompat
        val listed = store.listModels(kind, base, "sk-stand-in") as ModelListResult.Ok
        assertEquals(listOf("stub-chat", "stub-vision"), listed.models.map { it.id })
        assertFalse(store.probe(kind, base, "sk-stand-in", null, "stub-chat", null, caps) is ProbeResult.Failed)

        val p = store.connect("Stand-in", kind, base, "sk-stand-in", listed.models, verified = setOf("stub-chat"))
        assertTrue(store.use(ModelRole.Main, p.id, "stub-chat", caps))
        assertTrue(store.use(ModelRole.Light, p.id, "stub-vision", caps))

        val again = store()
        assertEquals("stub-chat", again.configFor(ModelRole.Main)?.model)
        assertEquals("stub-vision", again.configFor(ModelRole.Light)?.model)
        assertEquals("sk-stand-in", again.providerKey(p.id))
        assertFalse(dir.walk().filter { it.isFile }.any { "sk-stand-in" in it.readText() })
    }

    @Test
    fun aConfigFileThatCannotBeReadIsLeftAsItIsOnDisk() = runBlocking {
        val store = store()
        val p = store.connect("Stand-in", ProviderConfig.Kind.OpenAiCompat, base, "sk-stand-in", emptyList())
        val config = File(dir, "providers.json")
        val cut = config.readText().dropLast(3)
        config.writeText(cut)
        val keys = File(dir, "provider-keys.json").readText()

        assertTrue(store().providers.value.isEmpty())
        assertEquals(cut, config.readText())
        assertEquals(keys, File(dir, "provider-keys.json").readText())
    }

    @Test
    fun aRefusedKeyFailsListingAndTheConnectionTest() = runBlocking {
        val store = store()
        val kind = ProviderConfig.Kind.OpenAiCompat
        assertEquals(ListFailure.Auth, (store.listModels(kind, base, "bad-key") as ModelListResult.Failed).reason)
        assertTrue(store.probe(kind, base, "bad-key", null, "stub-chat", null, caps) is ProbeResult.Failed)
    }

    @Test
    fun aRefusedXaiRefreshSignsTheAccountOut() = runBlocking {
        val issuer = "http://127.0.0.1:${Stubs.port("stubs/signin/server.py")}"
        val store = ProviderStore(dir, cipher, xaiAuth = XaiAuth(OkHttpClient(), issuer, "mika", setOf("127.0.0.1")))
        val session = AccountSession(
            XaiAuth.PROVIDER, "u1", "me@example.com", "stale", "r-unknown", 0, emptyList(),
            "", "mika", issuer, "$issuer/oauth/token",
        )
        val p = store.connectAccount(session, emptyList())

        assertEquals(ListFailure.Auth, (store.listModels(p) as ModelListResult.Failed).reason)
        val after = store.accountSession(p.id)!!
        assertFalse(after.signedIn)
        assertEquals("me@example.com", after.label)
    }

    @Test
    fun xaiIdTokenClaimsAreRead() {
        val enc = java.util.Base64.getUrlEncoder().withoutPadding()
        val payload = enc.encodeToString("""{"sub":"u1","email":"me@example.com"}""".toByteArray())
        assertEquals("u1" to "me@example.com", XaiAuth.idClaims("${enc.encodeToString("{}".toByteArray())}.$payload.sig"))
    }
}
