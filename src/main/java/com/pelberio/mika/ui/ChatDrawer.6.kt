/*
 * Renders one drawer conversation entry as a header row of optional status marks, a one-line
 * title, an optional web tag and an optional time, with an optional second line beneath. Row
 * weights make the time sit at the right edge whether or not the web tag is present. The three
 * private text styles at the end are shared by all four texts.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// Draws a single conversation row with its title, badges, time and subtitle.
@Composable
fun ConversationRowContent(item: DrawerConversation) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot appears only while the conversation is running, and it uses the accent color
            // rather than an icon.
            if (item.running) {
                Box(
                    Modifier
                        .size(7.dp)
                        .background(MikaTheme.colors.accent, CircleShape),
                )
            }
            if (item.pinned) {
                Icon(
                    imageVector = MikaIcons.pin,
                    contentDescription = stringResource(R.string.drawer_pinned_mark),
                    modifier = Modifier.size(14.dp).testTag("conversation-pin"),
                    tint = MikaTheme.colors.ink3,
                )
            }
            if (item.branch) {
                Icon(
                    imageVector = MikaIcons.route,
                    contentDescription = stringResource(R.string.chat_branch_origin),
                    modifier = Modifier.size(14.dp).testTag("conversation-branch"),
                    tint = MikaTheme.colors.ink3,
                )
            }
            // With no site, the title fills all leftover width, so the time lands at the end. With
            // a site, the title and the spacer below each get weight 1f, so the title may take at
            // most half the leftover space before it ellipsizes, and it shrinks to fit shorter
            // text.
            Text(
                text = item.title,
                modifier = Modifier.weight(1f, fill = item.site == null),
                color = MikaTheme.colors.ink,
                style = ConversationTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The tag always shows the constant web label, never the site value itself. The site
            // text reaches the screen only through the subtitle fallback below.
            item.site?.let {
                Text(
                    text = PageAskCopy.WEB,
                    modifier = Modifier
                        .background(MikaTheme.colors.accentSoft, RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp)
                        .testTag("conversation-web"),
                    color = MikaTheme.colors.accent,
                    style = ConversationTag,
                    maxLines = 1,
                )
                // This spacer takes the width the non-filling title leaves unused, so the tag
                // stays beside the title and the time stays at the row's end.
                Box(Modifier.weight(1f))
            }
            // An empty time adds no text and no start padding.
            if (item.time.isNotEmpty()) {
                // The time neither wraps nor ellipsizes. Because it is measured before the
                // weighted children, a long time narrows the title.
                Text(
                    text = item.time,
                    modifier = Modifier.padding(start = 5.dp).testTag("conversation-time"),
                    color = MikaTheme.colors.ink3,
                    style = ConversationTime,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
        // Falls back to the site when there is no subtitle.
        val subtitle = item.subtitle.ifEmpty { item.site.orEmpty() }
        // When both the subtitle and the site are empty, the entry is a single line.
        if (subtitle.isNotEmpty()) {
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = MikaTheme.colors.ink3,
                style = ConversationTime,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

private val ConversationTitle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
/**
 * The time and the subtitle share this style.
 */
private val ConversationTime = TextStyle(fontSize = 10.sp)
private val ConversationTag = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold)
