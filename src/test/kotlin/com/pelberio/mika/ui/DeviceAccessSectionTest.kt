package com.pelberio.mika.ui

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.core.device.CredentialKind
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.settings.AesGcmKeyCipher
import com.pelberio.mika.settings.DeviceAccessSettings
import com.pelberio.mika.ui.theme.MikaTheme
import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceAccessSectionTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aPinTypedTwiceIsSavedEncryptedAndOutlivesTheScreenAndClearRemovesIt() {
        initI18n(rule.activity.application)
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val cipher = AesGcmKeyCipher { key }
        val settings = DeviceAccessSettings(rule.activity, cipher)
        rule.setContent { MikaTheme(dark = false) { DeviceAccessSection(settings) } }

        rule.onNodeWithText("Unlock code").performClick()
        rule.onNodeWithTag("device-access-credential").performTextInput("4826")
        rule.onNodeWithTag("device-access-repeat").performTextInput("4827")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithTag("device-access-repeat").performTextClearance()
        rule.onNodeWithTag("device-access-repeat").performTextInput("4826")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(5_000) { settings.config.value.kind != null }

        assertEquals(CredentialKind.Pin, DeviceAccessSettings(rule.activity, cipher).config.value.kind)
        val stored = rule.activity.getSharedPreferences("device_access", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("4826"))

        rule.onNodeWithText("Remove saved unlock code").performClick()
        rule.waitUntil(5_000) { settings.config.value.kind == null }
        assertNull(DeviceAccessSettings(rule.activity, cipher).config.value.kind)
    }
}
