/*
 * Draws the account connection sections of the model provider detail screen: one composable for
 * ChatGPT, and one shared by xAI and OpenRouter. Both read a ModelSetupUi snapshot and a ListState
 * for the provider's status check, send every click to a callback in ProviderDetailActions, and
 * keep no state of their own. The small private helpers at the top only read or set the value of
 * the MutableState they are given.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * The getter returns the Boolean state's current value, and the paired setter below writes a new
 * one; the next pair does the same for another flag.
 */
private fun providerDetailContentLambda28(state: MutableState<Boolean>) = state.value

private fun providerDetailContentLambda29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun providerDetailContentLambda31(state: MutableState<Boolean>) = state.value

private fun providerDetailContentLambda32(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun providerDetailContentLambda34(state: MutableState<ModelOption>) = state.value

private fun providerDetailContentLambda44(state: MutableState<String>) = state.value

@Composable
private fun ChatGptConnection(
    ui: ModelSetupUi,
    chatGptListState: ListState,
    actions: ProviderDetailActions,
) {
    val colors = MikaTheme.colors
    val account = ui.chatGptAccount
    // Comparing with true turns a missing account or a null signedIn into false.
    val signedIn = account?.signedIn == true
    GroupCard {
        // The status row is not clickable. A running check shows a checking label and a failed
        // check shows a failure label, whatever the account says. Only an idle or finished check
        // shows the dot, lit when signed in.
        ListRow(title = ModelsCopy.STATUS, enabled = false, trailing = {
            when (chatGptListState) {
                ListState.Running -> Text(
                    ModelsCopy.CHECKING,
                    style = ListSupportStyle,
                    color = colors.inkSoft,
                )
                is ListState.Failed -> Text(
                    ModelsCopy.STATUS_FAILED,
                    style = ListSupportStyle,
                    color = colors.bad,
                )
                else -> StatusDot(active = signedIn)
            }
        })
        // The row appears only for a non-empty email. The text is capped at 81dp on one line with
        // an ellipsis, so a long address cannot crowd out the title.
        account?.email?.takeIf { it.isNotEmpty() }?.let { email ->
            ListRow(title = ModelsCopy.CHATGPT_ACCOUNT, trailing = {
                Text(
                    email,
                    modifier = Modifier.widthIn(max = 81.dp),
                    style = ListSupportStyle,
                    fontSize = 11.sp,
                    color = colors.inkSoft,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            })
        }
        ListRow(
            title = ModelsCopy.CHATGPT_MANAGE_USAGE,
            onClick = actions.manageUsage,
            titleColor = colors.accent,
            trailing = { ListChevron() },
        )
        // Signed in shows a sign-out row. Otherwise a sign-in row appears, whose label changes to
        // the waiting text while chatGptSignIn is Running; tapping it still calls signIn.
        if (signedIn) {
            ListRow(
                title = ModelsCopy.CHATGPT_SIGN_OUT,
                onClick = actions.signOut,
                titleColor = colors.bad,
            )
        } else {
            ListRow(
                title = if (ui.chatGptSignIn is ListState.Running) ModelsCopy.CHATGPT_WAITING else ModelsCopy.CHATGPT_CONTINUE,
                onClick = actions.signIn,
                titleColor = colors.accent,
            )
        }
    }
    FooterNote(
        if (signedIn) ModelsCopy.CHATGPT_PLAN_NOTE else ModelsCopy.CHATGPT_SIGNED_OUT_NOTE,
    )
    // Extra footers stack below the plan note: the revoke warning when flagged, then the message
    // of a failed sign-in.
    if (ui.chatGptRevokeUnconfirmed) {
        FooterNote(ModelsCopy.CHATGPT_REVOKE_UNCONFIRMED, color = colors.warn)
    }
    (ui.chatGptSignIn as? ListState.Failed)?.let { state ->
        FooterNote(state.message, color = colors.bad)
    }
}

@Composable
private fun AccountConnection(
    ui: ModelSetupUi,
    provider: Provider,
    openRouterListState: ListState,
    actions: ProviderDetailActions,
) {
    val colors = MikaTheme.colors
    // Any provider kind other than Xai is treated as OpenRouter, for both the account picked and
    // the copy shown.
    val signInKind = if (provider.kind == ProviderConfig.Kind.Xai) SignInKind.Xai else SignInKind.OpenRouter
    val account = when (signInKind) {
        SignInKind.Xai -> ui.xaiAccount
        else -> ui.openRouterAccount
    }
    val signedIn = account?.signedIn == true
    // The first part of the signInState result is ignored; only the running flag and the optional
    // error message are used.
    val (_, isSignInRunning, signInError) = signInState(ui, signInKind)
    GroupCard {
        account?.label?.takeIf { it.isNotEmpty() }?.let { label ->
            ListRow(title = ModelsCopy.CHATGPT_ACCOUNT, enabled = false, trailing = {
                Text(
                    label,
                    modifier = Modifier.widthIn(max = 81.dp),
                    style = ListSupportStyle,
                    fontSize = 11.sp,
                    color = colors.inkSoft,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            })
        }
        // The status row is enabled only when the account has a non-empty label. It reads
        // openRouterListState for both kinds of provider.
        ListRow(title = ModelsCopy.STATUS, enabled = !account?.label.isNullOrEmpty(), trailing = {
            when (openRouterListState) {
                ListState.Running -> Text(
                    ModelsCopy.CHECKING,
                    style = ListSupportStyle,
                    color = colors.inkSoft,
                )
                is ListState.Failed -> Text(
                    ModelsCopy.STATUS_FAILED,
                    style = ListSupportStyle,
                    color = colors.bad,
                )
                else -> StatusDot(active = signedIn)
            }
        })
    }
    GroupCard {
        val currentMain = ui.configFor(ModelRole.Main)
        // If no config exists for the Main role, this is false, so a provider is never treated as
        // main without a config.
        val usingThisProvider = currentMain?.providerId == provider.id
        // Offered only when signed in, the provider is not already main, and it has at least one
        // model option. For example, a signed-in provider that is already main hides this row.
        if (signedIn && !usingThisProvider && ui.options(provider).isNotEmpty()) {
            ListRow(
                title = ModelsCopy.SET_MAIN,
                onClick = actions.useAsMain,
                subtitle = ModelsCopy.SET_MAIN_NOTE,
                enabled = true,
                trailing = { ListChevron() },
            )
        }
        // Uses the same three conditions as enabled, so the manage row stays visible but disabled
        // whenever the set-main row is hidden.
        ListRow(
            title = ModelsCopy.accountManage(signInKind),
            onClick = actions.manageUsage,
            enabled = signedIn && !usingThisProvider && ui.options(provider).isNotEmpty(),
            titleColor = colors.accent,
            trailing = { ListChevron() },
        )
        if (signedIn) {
            ListRow(
                title = ModelsCopy.CHATGPT_SIGN_OUT,
                onClick = actions.signOut,
                subtitle = ModelsCopy.SIGN_OUT_NOTE,
                titleColor = colors.bad,
            )
        } else {
            ListRow(
                title = if (isSignInRunning) ModelsCopy.SIGN_IN_RUNNING else ModelsCopy.signInStart(signInKind),
                onClick = actions.signIn,
                titleColor = colors.accent,
            )
        }
    }
    FooterNote(ModelsCopy.accountNote(signInKind, signedIn))
    // The 403 note shows only for a signed-in xAI account; its test tag lets UI tests find it.
    if (signedIn && signInKind == SignInKind.Xai) {
        FooterNote(
            ModelsCopy.XAI_403_NOTE,
            modifier = Modifier.testTag("account-403-note"),
            color = colors.warn,
        )
    }
    // A sign-in error, if any, is always the last footer.
    signInError?.let { FooterNote(it, color = colors.bad) }
}
