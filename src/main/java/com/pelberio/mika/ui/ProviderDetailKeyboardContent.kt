/*
 * Puts the provider detail body inside a `KeyboardDismissArea`, handing it the colours and the
 * same key text state so edits land in the caller's `MutableState`.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.theme.MikaColors

/** 服务商详情页：放在可收起键盘区域内的内容。 */
private class ProviderDetailKeyboardContent(
	private val c: MikaColors,
	private val keyState: MutableState<String>,
) {
	@Composable
	operator fun invoke() {
		KeyboardDismissArea {
			ProviderDetailKeyboardBody(c, keyState)()
		}
	}
}
