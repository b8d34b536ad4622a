package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** WelcomeScreen 中的单例 @Composable lambda. */
object ComposableSingletonsWelcomeScreenKt {
    // GroupCard 的内容: 逐条列出功能介绍, 第一条单独标记
    internal val features: @Composable ColumnScope.() -> Unit = {
        WelcomeCopy.FEATURES.forEachIndexed { index, feature ->
            Feature(
                icon = feature.icon,
                title = feature.title,
                body = feature.body,
                isFirst = index == 0,
            )
        }
    }
}
