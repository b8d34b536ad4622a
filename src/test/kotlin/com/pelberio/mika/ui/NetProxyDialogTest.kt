package com.pelberio.mika.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.ui.theme.MikaTheme
import java.net.InetSocketAddress
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetProxyDialogTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun onlyAValidProxyCanBeSavedAndTheSavedOneCarriesTheClientsTraffic() {
        initI18n(rule.activity.application)
        val store = NetProxyStore.get(rule.activity)
        rule.setContent { MikaTheme(dark = false) { NetProxyDialog(initial = "", onDismiss = {}, onSave = store::save) } }
        rule.onNodeWithTag("net-proxy-input").performTextInput("proxy.example")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithTag("net-proxy-input").performTextReplacement("http://proxy.example:3128")
        rule.onNodeWithText("Save").performClick()

        val proxy = NetProxy.shared.client().proxySelector.select(URI("https://api.example.com/v1/models")).single()
        assertEquals("proxy.example:3128", (proxy.address() as InetSocketAddress).let { "${it.hostString}:${it.port}" })
    }
}
