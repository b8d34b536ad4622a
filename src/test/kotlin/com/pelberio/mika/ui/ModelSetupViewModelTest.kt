package com.pelberio.mika.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.Stubs
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.settings.AesGcmKeyCipher
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.settings.ProviderStore
import java.nio.file.Files
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModelSetupViewModelTest {
    private val dir = Files.createTempDirectory("setup").toFile()
    private val cipher = AesGcmKeyCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") }
    private val base = "http://localhost:${Stubs.port("stubs/llm/llm_stub.py", "--host", "localhost", "--port", "0")}/v1"

    @Test
    fun aCustomProviderIsListedProbedAndSavedThenItsModelIsPickedAsMain() = runBlocking {
        initI18n(ApplicationProvider.getApplicationContext())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val vm = ModelSetupViewModel(ProviderStore(dir, cipher), scope)
        vm.openForm()
        vm.selectPreset(ProviderPresets.custom.label)
        vm.setBaseUrl(base)
        vm.setApiKey("sk-stand-in")
        vm.testAndSave()
        val saved = withTimeout(30_000) { vm.state.first { !it.formOpen && it.providers.isNotEmpty() } }
        val p = saved.providers.single()
        assertEquals(listOf("stub-chat", "stub-vision"), p.models!!.map { it.id })
        // The stand-in calls the probe's tool, so the probe passes with no note.
        assertEquals(null, saved.probeNote)

        vm.pick(ModelRole.Main, p.id, "stub-chat")
        withTimeout(10_000) { vm.state.first { it.roles.main != null } }
        scope.cancel()

        val again = ProviderStore(dir, cipher)
        assertEquals("stub-chat", again.configFor(ModelRole.Main)?.model)
        assertEquals("sk-stand-in", again.providerKey(p.id))
    }

    @Test
    fun onlyWhatTheTestPassedIsSaved() = runBlocking {
        initI18n(ApplicationProvider.getApplicationContext())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val store = ProviderStore(dir, cipher)
        val vm = ModelSetupViewModel(store, scope)
        vm.openForm()
        vm.selectPreset(ProviderPresets.custom.label)
        suspend fun failure(): String = withTimeout(30_000) {
            (vm.state.first { it.form.listState is ListState.Failed }.form.listState as ListState.Failed).message
        }
        // An address the form marks invalid is not tested.
        vm.setBaseUrl("stand-in/v1")
        vm.setApiKey("sk-stand-in")
        vm.testAndSave()
        assertEquals(ListState.Idle, vm.state.value.form.listState)
        // A refused key stops at the listing with the provider's error; nothing is saved.
        vm.setBaseUrl(base)
        vm.setApiKey("bad-key-1")
        vm.testAndSave()
        assertTrue(failure(), failure().isNotEmpty())
        assertTrue(vm.state.value.providers.isEmpty())
        // A typed model the provider does not have is refused with the reason.
        vm.setApiKey("sk-stand-in")
        vm.setManual(true)
        vm.setModel("no-such-model")
        vm.testAndSave()
        assertTrue(failure(), failure().contains("no-such-model"))
        assertTrue(vm.state.value.providers.isEmpty())
        // A typed model it lists is tested and becomes the main model.
        vm.setModel("stub-vision")
        vm.testAndSave()
        withTimeout(30_000) { vm.state.first { it.roles.main != null } }
        assertEquals("stub-vision", store.configFor(ModelRole.Main)?.model)
        scope.cancel()
    }
}
