package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.ProgressDots
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** The words of the first onboarding page; getters, so they follow the language in effect. */
object WelcomeCopy {
    class FeatureCopy(val icon: ImageVector, val title: String, val body: String)

    val TITLE: String get() = tr(R.string.welcome_title)
    val SUBTITLE: String get() = tr(R.string.welcome_subtitle)
    val CONTINUE: String get() = tr(R.string.welcome_continue)
    val FEATURES: List<FeatureCopy>
        get() = listOf(
            FeatureCopy(MikaIcons.phone, tr(R.string.welcome_phone_title), tr(R.string.welcome_phone_body)),
            FeatureCopy(MikaIcons.globe, tr(R.string.welcome_web_title), tr(R.string.welcome_web_body)),
            FeatureCopy(MikaIcons.spark, tr(R.string.welcome_learn_title), tr(R.string.welcome_learn_body)),
        )
}

/** The first onboarding page: what Mika does, then on to the model setup. */
@Composable
fun WelcomeScreen(onContinue: () -> Unit) {
    val c = MikaTheme.colors
    Column(Modifier.fillMaxSize().background(c.bg).safeDrawingPadding().padding(horizontal = 20.dp)) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp)) {
            Text(WelcomeCopy.TITLE, Modifier.padding(top = 48.dp), c.ink, style = MikaType.title)
            Text(WelcomeCopy.SUBTITLE, color = c.ink3, style = MikaType.body)
            GroupCard(Modifier.padding(top = 12.dp), ComposableSingletonsWelcomeScreenKt.features)
        }
        ProgressDots(Onboarding.DOTS, Onboarding.dot(OnboardingStep.Welcome), Modifier.align(Alignment.CenterHorizontally).padding(vertical = 12.dp))
        MikaButton(WelcomeCopy.CONTINUE, onContinue, Modifier.fillMaxWidth().padding(bottom = 16.dp).testTag("welcome-continue"))
    }
}

/** One feature row of the welcome card; rows after the first are divided by a hairline. */
@Composable
internal fun ColumnScope.Feature(icon: ImageVector, title: String, body: String, isFirst: Boolean) {
    val c = MikaTheme.colors
    if (!isFirst) HorizontalDivider(Modifier.padding(start = 56.dp), color = c.hair)
    Row(Modifier.fillMaxWidth().padding(16.dp), Arrangement.spacedBy(16.dp)) {
        Box(Modifier.size(24.dp)) { Icon(icon, null, tint = c.accent) }
        Column(Modifier.weight(1f), Arrangement.spacedBy(2.dp)) {
            Text(title, color = c.ink, style = MikaType.bodyStrong)
            Text(body, color = c.ink3, style = MikaType.caption)
        }
    }
}
