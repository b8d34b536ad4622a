/*
 * Wraps the chat screen in a modal navigation drawer with gestures turned off, so the drawer opens
 * only through the callback that ChatWithDrawerContent hands to the content. While the drawer is
 * open, it reads the stored conversation list and the title of the current conversation. It merges
 * them with live view-model state into a current-conversation entry and drops ids pending deletion
 * before building sections for ChatDrawer. Drawer actions either close the drawer and run a
 * view-model action, or snap it shut and navigate away.
 */
package com.pelberio.mika.ui

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import com.pelberio.mika.ui.theme.LocalReduceMotionEnabled
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.settings.Prerequisites
import kotlinx.coroutines.launch

@Composable
private fun ChatWithDrawer(
    viewModel: ChatViewModel,
    prerequisites: Prerequisites.Check,
    conversations: () -> List<ConversationSummary>,
    conversationTitle: (String) -> String?,
    othersState: State<List<String>>,
    deletedState: State<Set<String>>,
    onOpenScreens: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenMemory: () -> Unit,
    onOpenBrowser: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    updateAvailable: Boolean,
    content: @Composable (openDrawer: () -> Unit) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val reduceMotion = LocalReduceMotionEnabled.current
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // Changes when the drawer settles on a new value, and keys the remembered reads below so they
    // run again on open and close.
    val open = drawer.currentValue != DrawerValue.Closed

    // Key for the remembered reads below; a new value makes the conversation list and title be
    // read again.
    var listRevision by remember { mutableIntStateOf(0) }
    val uiState by viewModel.uiState.collectAsState()
    val others by othersState
    val deletedIds by deletedState
    // Holds the conversation reported through onActing together with its bounds, or null when
    // there is none.
    var acting by remember { mutableStateOf<Pair<DrawerConversation, Rect>?>(null) }

    // Closes the drawer (animated unless motion is reduced) and runs the action.
    fun close(action: () -> Unit) {
        scope.launch {
            if (reduceMotion) drawer.snapTo(DrawerValue.Closed) else drawer.close()
        }
        // Runs at once, without waiting for the close animation, because launch returns
        // immediately.
        action()
    }

    // Snaps the drawer shut and leaves for another screen.
    fun leave(action: () -> Unit) {
        scope.launch {
            // Ignores reduceMotion and always snaps; the action still runs without waiting for the
            // snap.
            drawer.snapTo(DrawerValue.Closed)
        }
        action()
    }

    ModalNavigationDrawer(
        drawerState = drawer,
        gesturesEnabled = false,
        drawerContent = {
            // Only read while the drawer is open; read again when the revision changes.
            val conversationList = remember(open, listRevision) {
                // While the drawer is closed, conversations() is not called at all.
                if (open) conversations() else emptyList()
            }
            val storedTitle = remember(open, listRevision, uiState.conversationId) {
                // Null when closed or when there is no conversation id, so the title then falls
                // back to ChatCopy.title.
                if (open) uiState.conversationId?.let(conversationTitle) else null
            }
            val liveExchange = uiState.exchanges.lastOrNull()
            val busy = viewModel.busy()
            val subtitle = if (busy) ChatCopy.subtitle(liveExchange, liveExchange?.let(viewModel::livePlace)) else null
            val currentConversation = CurrentConversation(
                id = uiState.conversationId,
                running = busy,
                title = storedTitle ?: ChatCopy.title(uiState.exchanges),
                subtitle = subtitle?.first.orEmpty(),
            )
            val guarded = viewModel.canSwitch()
            // Conversations pending deletion are hidden from both lists.
            val sections = remember(conversationList, currentConversation, others, guarded, deletedIds) {
                // The timestamp is taken only when a key changes; an id such as "a" in deletedIds
                // disappears from both lists.
                drawerSections(conversationList.filterNot { it.id in deletedIds }, currentConversation, others.filterNot { it in deletedIds }, viewModel::canSwitchTo, guarded, System.currentTimeMillis())
            }
            ChatDrawer(
                prerequisites = prerequisites,
                sections = sections,
                guarded = guarded,
                onNewChat = { close { viewModel.newConversation() } },
                onOpenPlans = { leave(onOpenPlans) },
                onOpenMemory = { leave(onOpenMemory) },
                onOpenBrowser = { leave(onOpenBrowser) },
                onOpenScreens = { leave(onOpenScreens) },
                onOpenSettings = { leave(onOpenSettings) },
                onOpenConversation = { item: DrawerConversation ->
                    close {
                        val id = item.id
                        // A tap on the conversation already shown, or on one with no id, only
                        // closes the drawer.
                        if (id != null && id != uiState.conversationId) {
                            // A running conversation is switched to, and any other is opened.
                            if (item.running) viewModel.switchTo(id) else viewModel.openConversation(id)
                        }
                    }
                },
                onOpenAbout = { leave(onOpenAbout) },
                updateAvailable = updateAvailable,
                onActing = { conversation, rect -> if (conversation.id != null) acting = conversation to rect },
            )
        },
    ) { ChatWithDrawerContent(content, scope, reduceMotion, drawer) }
}
