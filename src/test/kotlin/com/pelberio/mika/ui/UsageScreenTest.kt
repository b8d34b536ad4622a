package com.pelberio.mika.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.pelberio.mika.core.model.Usage
import com.pelberio.mika.core.usage.UsageLedger
import com.pelberio.mika.core.usage.UsagePurpose
import com.pelberio.mika.core.usage.UsageSource
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.theme.MikaTheme
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UsageScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun bookedCallsAreRankedByProviderAndAChipNarrowsTheModelsToItsProvider() {
        initI18n(rule.activity.application)
        val ledger = UsageLedger(File(rule.activity.cacheDir, "usage.jsonl").apply { delete() })
        ledger.record(UsageSource("a", "Alpha", "alpha-large", UsagePurpose.Main), Usage(inputTokens = 2_500, outputTokens = 500))
        ledger.record(UsageSource("b", "Beta", "beta-mini", UsagePurpose.Light), Usage(inputTokens = 900, outputTokens = 100))
        val providers = MutableStateFlow(
            listOf("a" to "Alpha", "b" to "Beta").map { (id, name) -> Provider(id, name, ProviderConfig.Kind.OpenAiCompat, "http://localhost/v1") },
        )
        rule.setContent { MikaTheme(dark = false) { UsageScreen(ledger, providers, onBack = {}) } }
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithTag("usage-rank-provider-a").assertExists() }.isSuccess }

        rule.onNodeWithTag("usage-rank-provider-a").assertTextContains("3.0K tokens · 75%")
        rule.onNodeWithTag("usage-rank-model-b-beta-mini").assertExists()
        rule.onNodeWithTag("usage-chip-a").performClick()
        rule.onNodeWithTag("usage-rank-model-a-alpha-large").assertExists()
        rule.onNodeWithTag("usage-rank-model-b-beta-mini").assertDoesNotExist()
    }
}
