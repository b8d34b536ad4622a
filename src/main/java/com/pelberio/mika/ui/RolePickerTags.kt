/*
 * Wraps `Tags` as a composable object that asks for vision tags only when the role is
 * `ModelRole.Vision`.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption

internal class RolePickerTags(
	private val option: ModelOption,
	private val role: ModelRole,
) {
	@Composable
	operator fun invoke() = Tags(option, forVision = role == ModelRole.Vision)
}
