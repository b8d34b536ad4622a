/*
 * Renders the chat transcript as one lazy list, reading everything from ui.value on each
 * composition. The list holds an empty-state item, then each exchange followed by its learning
 * notes, then an optional phone-setup line and a blocked card. The fixed keys "empty",
 * "phone-setup" and "blocked" keep those items distinct from the per-exchange entries.
 */
package com.pelberio.mika.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.record.ConversationTokens
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.ui.components.GlassBackdrop
import com.pelberio.mika.ui.components.glassSource

@Composable
internal fun ChatScreenContent(menuOpen: Boolean, lift: Animatable<Float, AnimationVector1D>, reduceMotion: Boolean, backdrop: GlassBackdrop?, listState: LazyListState, density: Density, ui: State<ChatUi>, input: MutableState<String>, vm: ChatViewModel, openRun: (String) -> Unit, loadSource: suspend (String) -> EvidenceSource?, openSource: (String?, String?) -> Unit, kept: KeptPage?, runMetrics: Map<String, RunMetrics>, phoneSetupNeeded: Boolean, openPhoneSetup: () -> Unit, openSettings: () -> Unit, voiceHolding: MutableState<Boolean>, topHeight: MutableIntState, composerHeight: MutableIntState) {
    // Padding tracks the measured pixel heights of the top bar and composer so content clears
    // both. For example, a 240px composer at density 2 gives 120dp + 12dp = 132dp of bottom
    // padding.
    LazyColumn(Modifier.fillMaxSize().behindMenu(menuOpen) { lift.value }.voiceDim(voiceHolding.value, reduceMotion).glassSource(backdrop), listState, PaddingValues(16.dp, with(density) { topHeight.intValue.toDp() } + 4.dp, 16.dp, with(density) { composerHeight.intValue.toDp() } + 12.dp)) {
        // The empty state is hidden when start is blocked, so the blocked card stands alone.
        if (ui.value.exchanges.isEmpty() && ui.value.blocked == null) {
            item("empty") {
                EmptyChatItem(input, ui)
            }
        }
        ui.value.exchanges.forEachIndexed { i, entry ->
            // Only the last exchange is live while the phone is being operated.
            val operating = i == ui.value.exchanges.lastIndex && ui.value.operatingPhone
            // Token figures come from runMetrics looked up by the entry's runId; a missing runId
            // or missing metrics passes null to ConversationTokens.turn.
            exchange(i, entry, ui.value.conversationId, ui.value.takeoverStage, vm, reduceMotion, operating, openRun, loadSource, openSource, kept, ConversationTokens.turn(entry.runId?.let { runMetrics[it] }))
            learningNotes(i, entry, vm)
        }
        // The setup prompt follows the exchanges and only appears once at least one exists.
        if (phoneSetupNeeded && ui.value.exchanges.isNotEmpty()) {
            item("phone-setup") {
                PhoneSetupLine(openPhoneSetup)
            }
        }
        ui.value.blocked?.let { problems ->
            item("blocked") {
                // Each problem contributes its banner title, joined with the localized list
                // separator.
                NeedCard(stringResource(R.string.chat_cannot_start), stringResource(R.string.chat_missing, problems.joinToString(stringResource(R.string.list_sep)) { StatusCopy.banner(it).title })) {
                    BlockedCardContent(vm, openSettings)
                }
            }
        }
    }
}
