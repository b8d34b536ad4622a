/*
 * Draws one lazy-list row holding the localized drawer_busy string as hint-styled text in c.ink3,
 * the same on every call.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaType

// List item showing the busy note.
internal class ChatDrawerBusyNoteItem(private val c: MikaColors) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = stringResource(R.string.drawer_busy),
            modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 6.dp),
            color = c.ink3,
            style = MikaType.hint,
        )
    }
}
