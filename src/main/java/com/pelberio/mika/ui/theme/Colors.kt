package com.pelberio.mika.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** The app's palette; [MikaTheme.colors] gives the one for the current appearance. */
@Immutable
data class MikaColors(
    val bg: Color,
    val surface: Color,
    val fill: Color,
    val hair: Color,
    val edge: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val inkSoft: Color,
    val muted: Color,
    val accent: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val ok: Color,
    val okSoft: Color,
    val warn: Color,
    val warnSoft: Color,
    val warnSolid: Color,
    val bad: Color,
    val badSoft: Color,
    val neutralSoft: Color,
    val greySoft: Color,
    val glass: Color,
    val glassEdge: Color,
    val floatShadow: Color,
    val darkCard: Color,
    val darkPanel: Color,
    val darkText: Color,
    val darkText2: Color,
    val lavender: Color,
    val peach: Color,
    val sage: Color,
)

internal val LightColors = MikaColors(
    bg = Color(0xFFF5F4F1), surface = Color(0xFFFFFFFF), fill = Color(0xFFEDEBE7),
    hair = Color(0x1F000000), edge = Color(0x14000000),
    ink = Color(0xFF1C1B1F), ink2 = Color(0xFF4A4850), ink3 = Color(0xFF8A8792), inkSoft = Color(0xFFB7B4BC),
    muted = Color(0xFF8A8792),
    accent = Color(0xFF5B5BD6), accentSoft = Color(0xFFE7E7FB), onAccent = Color(0xFFFFFFFF),
    ok = Color(0xFF2E8B57), okSoft = Color(0xFFE2F3E9),
    warn = Color(0xFFB26B00), warnSoft = Color(0xFFFBEFD9), warnSolid = Color(0xFFF0A020),
    bad = Color(0xFFD13B3B), badSoft = Color(0xFFFBE4E4),
    neutralSoft = Color(0xFFEDEBE7), greySoft = Color(0xFFE4E2DE),
    glass = Color(0xCCFFFFFF), glassEdge = Color(0x33FFFFFF), floatShadow = Color(0x33000000),
    darkCard = Color(0xFF23222A), darkPanel = Color(0xFF2E2D36), darkText = Color(0xFFF2F1F5), darkText2 = Color(0xFFB9B7C2),
    lavender = Color(0xFF8E7CF0), peach = Color(0xFFF29A6B), sage = Color(0xFF6FA585),
)

internal val DarkColors = LightColors.copy(
    bg = Color(0xFF121215), surface = Color(0xFF1E1E23), fill = Color(0xFF2A2A31),
    hair = Color(0x24FFFFFF), edge = Color(0x1AFFFFFF),
    ink = Color(0xFFF2F1F5), ink2 = Color(0xFFC4C2CC), ink3 = Color(0xFF8D8A96), inkSoft = Color(0xFF5C5A64),
    muted = Color(0xFF8D8A96),
    accent = Color(0xFF8F8FF5), accentSoft = Color(0xFF2C2C4A), onAccent = Color(0xFF121215),
    ok = Color(0xFF5FC28A), okSoft = Color(0xFF1C3327),
    warn = Color(0xFFE5A43A), warnSoft = Color(0xFF3A2D14),
    bad = Color(0xFFF06A6A), badSoft = Color(0xFF3D1F1F),
    neutralSoft = Color(0xFF2A2A31), greySoft = Color(0xFF33333A),
    glass = Color(0xCC1E1E23), glassEdge = Color(0x26FFFFFF), floatShadow = Color(0x66000000),
)
