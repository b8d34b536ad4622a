package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.theme.MikaTheme

// One tappable model entry showing its id, its tags, its role pills and a chevron.
// Every entry but the first is preceded by a hairline divider.
@Composable
internal fun ModelRow(option: ModelOption, roles: List<ModelRole>, isFirst: Boolean, onClick: () -> Unit) {
    Column {
        if (!isFirst) Hairline(inset = 16.dp)
        // Because clickable comes before padding, the padded area is also tappable. The test tag
        // is built from option.id, so each id gets its own tag.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .testTag("model-${option.id}")
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight gives this column the width left over after the pills and chevron, so a
            // long id is cut to one line with an ellipsis instead of pushing them off.
            Column(Modifier.weight(1f)) {
                Text(
                    text = option.id, color = MikaTheme.colors.ink, style = modelIdStyle,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Box(Modifier.padding(top = 4.dp)) { Tags(option, wrap = false) }
            }
            // One accent pill per role, in list order; an empty list shows none.
            for (role in roles) {
                StatusPill(ModelsCopy.roleName(role), tone = PillTone.Accent)
            }
            RowChevron()
        }
    }
}
