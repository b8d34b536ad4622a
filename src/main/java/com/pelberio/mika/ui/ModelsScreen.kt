package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * Role assignment stays off on this screen, and saving goes back the same way as the back action.
 */
@Composable
fun ModelsScreen(
    store: ProviderStore, onBack: () -> Unit,
    onConfirm: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null
) = ModelSetupScreen(store, assignPerRole = false, onBack = onBack, onSave = onBack, onConfirm = onConfirm, onDismiss = onDismiss)

// 通用页面骨架：顶栏 + 可滚动内容，避开导航栏与输入法。
@Composable
fun Page(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    PageBackground {
        // windowInsetsPadding consumes the insets it applies, so the keyboard padding adds only
        // the height beyond the navigation bar instead of stacking both.
        Column(
            Modifier.fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .windowInsetsPadding(WindowInsets.ime)
        ) {
            TopBar(title, MikaIcons.back, onBack, stringResource(R.string.back))
            // The weight gives the scrolling column the height left below the top bar, so only the
            // content scrolls and the bar stays fixed.
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
            ) {
                content()
            }
        }
    }
}

private const val FILTER_FROM = 8

const val MODEL_PREVIEW = 3

private const val PICK_AT_MOST = 80

private val RoleTileShape = RoundedCornerShape(12.dp)
