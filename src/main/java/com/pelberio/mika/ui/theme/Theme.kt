package com.pelberio.mika.ui.theme

import android.content.Context
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.ThemeMode

val LocalMikaColors = staticCompositionLocalOf { LightColors }
val LocalReduceMotionEnabled = staticCompositionLocalOf { false }

/** Dark or light as the theme setting asks; [ThemeMode.System] follows the device. */
@Composable
fun appearanceDark(): Boolean {
    val flags = FeatureFlags.get(LocalContext.current)
    val mode by flags.themeModeChanges().collectAsState(flags.themeMode())
    return when (mode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
}

/** Status and navigation bar icons dark on a light page, light on a dark one. */
fun systemBarsFor(activity: ComponentActivity, dark: Boolean) {
    WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
        isAppearanceLightStatusBars = !dark
        isAppearanceLightNavigationBars = !dark
    }
}

/** True when the user turned animations off (animator duration scale 0). */
fun animationsOff(context: Context): Boolean =
    Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

@Composable
fun MikaTheme(dark: Boolean = appearanceDark(), reduceMotion: Boolean = false, content: @Composable () -> Unit) {
    val colors = if (dark) DarkColors else LightColors
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = colors.accent, onPrimary = colors.onAccent, primaryContainer = colors.accentSoft,
        background = colors.bg, onBackground = colors.ink, surface = colors.surface, onSurface = colors.ink,
        onSurfaceVariant = colors.ink2, surfaceContainerHigh = colors.surface, outline = colors.hair, error = colors.bad,
    )
    CompositionLocalProvider(LocalMikaColors provides colors, LocalReduceMotionEnabled provides reduceMotion) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

object MikaTheme {
    val colors: MikaColors
        @Composable @ReadOnlyComposable get() = LocalMikaColors.current
    val reduceMotion: Boolean
        @Composable @ReadOnlyComposable get() = LocalReduceMotionEnabled.current
}
