/*
 * Lets the user pick which provider model serves each role (Main, Vision, Light) and manage each
 * provider's key, sign-in and model list, as Jetpack Compose screens. Each screen draws from a
 * ModelSetupUi snapshot and reports user choices through action objects (RolePickerActions,
 * ProviderDetailActions) rather than changing settings itself. Page supplies the shared top bar
 * and scrolling body. The role picker, provider detail and all-models screens keep small local
 * state, such as a filter query, open dialogs and the model whose sheet is showing. Picking a role
 * in UseAsSheet calls onUse and then onDismiss, so the sheet closes after every choice.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import com.pelberio.mika.ui.components.MikaSwitch
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaRadius
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaSpacing
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.ui.theme.MikaTypeRole
import kotlin.text.take

/**
 * The settings entry point reuses the setup flow with onboardingMode off, and wires onContinue to
 * onBack, so finishing the flow just leaves the screen; the speech and usage callbacks pass
 * through as null when the caller omits them.
 */
@Composable
fun ModelsScreen(
    store: ProviderStore, onBack: () -> Unit,
    onManageSpeech: (() -> Unit)? = null,
    onOpenUsage: (() -> Unit)? = null,
) = ModelSetupScreen(store, onboardingMode = false, onBack = onBack, onContinue = onBack, onSpeech = onManageSpeech, onUsage = onOpenUsage)

// 通用页面骨架：顶栏 + 可滚动内容，避开导航栏与输入法。
@Composable
fun Page(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // Both inset paddings sit on the outer column, so the top bar and the scroll area are lifted
    // above the navigation bar and, while it is open, the keyboard.
    PageBackground {
        Column(
            Modifier.fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .windowInsetsPadding(WindowInsets.ime)
        ) {
            TopBar(title, MikaIcons.back, onBack, stringResource(R.string.back))
            // weight(1f) gives the scrolling column a bounded height, the space left below the top
            // bar, which verticalScroll needs in order to scroll instead of growing past the
            // screen.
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

/**
 * Shape of the 40dp icon square in RoleCard.
 */
private val RoleTileShape = RoundedCornerShape(12.dp)

/** 一个角色的可点击行：图标方块、标签、当前选定值和可选的副标题。 */
@Composable
fun RoleCard(
    icon: ImageVector, label: String, line: ModelsCopy.RoleLine, isFirst: Boolean = false,
    tag: String, onClick: () -> Unit,
) {
    Column {
        // The divider is drawn above the row rather than below, so the first card gets no
        // divider line at all.
        if (!isFirst) Hairline(0.dp)
        // clickable comes before padding, so the whole padded row, not just its content, responds
        // to taps; the caller's tag lets UI tests find the row.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).testTag(tag)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The neutral 40dp square holds the 21dp role icon, centred; the icon has no content
            // description.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.size(40.dp)
                    .background(MikaTheme.colors.neutralSoft, RoleTileShape),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(21.dp), MikaTheme.colors.ink) }
            // weight(1f) gives the text column all width left beside the tile and chevron, so a
            // long model id ends in an ellipsis instead of pushing the chevron off.
            Column(Modifier.weight(1f)) {
                // 标签：这个角色的名称
                Text(label, color = MikaTheme.colors.ink3, fontSize = 12.5.sp, lineHeight = 17.sp)
                // 当前选定的值；是模型时用等宽字体
                Text(
                    line.title,
                    color = if (line.unset) MikaTheme.colors.ink3 else MikaTheme.colors.ink,
                    fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = if (line.isModel) FontFamily.Monospace else null,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 1.dp),
                )
                // The subtitle row is drawn only when there is text, and it turns the ok colour
                // when subtitleOk is set.
                if (line.subtitle.isNotEmpty()) Text(
                    line.subtitle, style = MikaType.caption,
                    color = if (line.subtitleOk) MikaTheme.colors.ok else MikaTheme.colors.ink2,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 1.dp),
                )
            }
            RowChevron()
        }
    }
}


// ----------------------------------------------------------------------------
// Row primitives
// ----------------------------------------------------------------------------

@Composable
fun ProviderRow(
    p: Provider,
    line: String,
    isFirst: Boolean,
    warning: String? = null,
    onClick: () -> Unit,
) {
    val colors = MikaTheme.colors

    Column {
        if (!isFirst) Hairline()

        // The two padding calls add up to 16dp horizontal and 11dp vertical inside the tappable
        // area; the tag includes the provider name so each row can be found in tests.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .testTag("provider-${p.name}")
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .padding(horizontal = 0.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Leading letter tile: neutralSoft bg, ink, bold 13sp.
            Box(
                modifier = Modifier
                    .size(MikaSize.tile)
                    .background(colors.neutralSoft, MikaShapes.tile),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the provider name's first character in upper case, so "openai" shows "O";
                // an empty name gives an empty tile, because take(1) of an empty string is empty.
                Text(
                    text = p.name.take(1).uppercase(),
                    color = colors.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = ModelsCopy.providerName(p),
                    color = colors.ink,
                    maxLines = 1,
                    style = MikaType.body,
                )
                // The caller's status line, always shown under the name in the caption style.
                Text(
                    text = line,
                    modifier = Modifier.padding(top = 2.dp),
                    color = colors.ink3,
                    style = MikaType.caption,
                )
                // The warning line appears only when a warning is passed, and it carries its own
                // tag per provider.
                if (warning != null) {
                    Text(
                        text = warning,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .testTag("provider-warning-${p.name}"),
                        color = colors.warn,
                        style = MikaType.caption,
                    )
                }
            }

            RowChevron()
        }
    }
}

/**
 * The choices a role shows ahead of the listed models: none for Main,
 * `Same as main` for every optional role, and `Off` for Vision only.
 */
internal fun fixedChoices(role: ModelRole): List<RoleChoice> = when (role) {
    // This when is an expression over the ModelRole enum, so it must name every role; a new role
    // will not compile until it gets a branch here.
    ModelRole.Main -> emptyList()
    ModelRole.Vision -> listOf(RoleChoice.SameAsMain, RoleChoice.Off)
    ModelRole.Light -> listOf(RoleChoice.SameAsMain)
}

/**
 * Lists every model a role can use, grouped by provider, under the role's fixed choices. The
 * filter query lives in rememberSaveable, so it survives recreation. The filter field appears only
 * when the providers together list more than PICK_FILTER_THRESHOLD models. For example, three
 * providers with four models each make 12 > 8, so the field shows.
 */
@Composable
fun RolePickerContent(
    ui: ModelSetupUi,
    role: ModelRole,
    actions: RolePickerActions,
    onBack: () -> Unit,
) {
    val colors = MikaTheme.colors
    var filter by rememberSaveable { mutableStateOf("") }
    // Pairs each provider with its options, rebuilt on every recomposition, so a change in the ui
    // snapshot is reflected at once.
    val groups = ui.providers.map { it to ui.options(it) }
    // Counted before filtering, so the field stays visible while the user narrows the list.
    val total = groups.sumOf { it.second.size }
    // Trimming makes a query of only spaces act as no query.
    val q = filter.trim()

    Page(title = ModelsCopy.roleName(role), onBack = onBack) {
        Text(
            ModelsCopy.roleHint(role),
            Modifier.padding(top = 4.dp, bottom = 12.dp),
            color = colors.ink2,
            fontSize = 14.5.sp,
            lineHeight = 22.sp,
        )

        // Main has no fixed choices, so its page starts straight with the provider groups.
        fixedChoices(role).takeIf { it.isNotEmpty() }?.let { fixed ->
            GroupCard { ModelCardsGroup(fixed, ui, role, actions) }
        }

        // Long lists get a filter field.
        if (total > PICK_FILTER_THRESHOLD) {
            GroupLabel(
                ModelsCopy.PICK_FROM,
                Modifier.padding(top = 8.dp),
            )
            Box(modifier = Modifier.padding(bottom = 4.dp), contentAlignment = Alignment.TopStart) {
                SearchField(
                    value = filter,
                    onValueChange = { filter = it },
                    placeholder = ModelsCopy.FILTER_HINT,
                    modifier = Modifier.testTag("model-filter"),
                )
            }
        }

        // Becomes true once any provider group is drawn, and the no-match note below relies on it.
        var anyShown = false
        // Case-insensitive substring match on the model id, so "GPT" keeps "gpt-4o-mini"; with an
        // empty query every option is kept.
        groups.forEach { (provider, options) ->
            val shown = options.filter { q.isEmpty() || it.id.contains(q, ignoreCase = true) }
            // True only when the provider has listed its models and the list is empty.
            val listedEmpty = provider.models?.isEmpty() == true
            // A group with no match for the filter is skipped.
            if (q.isNotEmpty() && shown.isEmpty()) return@forEach
            // Null when this provider has no listing state, which matches none of the listing
            // branches below.
            val listing = ui.listing[provider.id]
            GroupLabel(ModelsCopy.providerName(provider))
            // The provider's cards get the filtered list, so with no query a provider with no
            // models still shows its label and card.
            GroupCard { ModelCardsForProvider(shown, provider, ui, actions, role) }
            when {
                // A manual pick whose probe failed.
                (ui.manualPick[provider.id] as? ListState.Failed) != null -> FooterNote(
                    (ui.manualPick[provider.id] as ListState.Failed).message,
                    Modifier.testTag("manual-model-failed"),
                    color = colors.bad,
                )
                // A manual pick still being probed.
                !listedEmpty && ui.manualPick[provider.id] == ListState.Running -> FooterNote(
                    ModelSetupCopy.TESTING,
                    Modifier.testTag("pick-probe-running"),
                )
                // The when takes only the first true branch, so each provider shows at most one
                // footer: a failed manual pick, then a running probe, then listing progress or
                // error, then the overflow count.
                listing == ListState.Running -> FooterNote(ModelsCopy.LISTING)
                listing is ListState.Failed -> FooterNote(ModelSetupCopy.failed(listing.message), color = colors.bad)
                // Counts the matches beyond 80; for example, 95 matches give more(15).
                shown.size > 80 -> FooterNote(ModelsCopy.more(shown.size - 80))
            }
            anyShown = true
        }

        // Shown only while a query is typed and no provider had a match.
        if (q.isNotEmpty() && !anyShown) FooterNote(ModelsCopy.NO_MATCH)

        // With no providers the page shows only the empty note and the picker note card below it.
        if (ui.providers.isEmpty()) FooterNote(ModelsCopy.ROLE_EMPTY)
        GroupCard(Modifier.padding(top = 8.dp)) {
            ModelsPickerNote(colors, actions)
        }
        FooterNote(ModelsCopy.PICKER_NOTE)
    }
}

/**
 * A picker over this many models in total shows the filter field.
 */
private const val PICK_FILTER_THRESHOLD = 8

/**
 * Text field for typing a model id by hand, with a trailing Use or Testing action. The typed name
 * survives recreation. The action is usable only while the name is not blank and no probe is
 * running.
 */
@Composable
fun ManualModel(
    provider: Provider,
    state: ListState,
    enabled: Boolean,
    onUse: (String) -> Unit,
) {
    val name = rememberSaveable { mutableStateOf("") }
    val running = state == ListState.Running
    val usable = name.value.isNotBlank() && !running
    // 用作例：baseUrl 对上 preset 时用其 kind，匹配不到 preset 一律走 provider 的 kind 兜底。
    val preset = ProviderPresets.forHost(provider.baseUrl)
    val kind = preset?.kind ?: provider.kind
    // The placeholder gives an example model id for the kind picked just above.
    val hint = ModelSetupCopy.modelExample(kind)
    InputRow(
        label = ModelsCopy.MODEL_NAME,
        value = name.value,
        onValueChange = { name.value = it },
        placeholder = hint,
        enabled = enabled,
        modifier = Modifier.testTag("manual-model"),
    ) {
        // While a probe runs, the trailing text reads Testing and cannot be tapped.
        val label = if (running) ModelSetupCopy.TESTING else ModelsCopy.USE
        val color = if (usable) MikaTheme.colors.accent else MikaTheme.colors.ink3
        // Taps are ignored unless usable, and the name is trimmed before it is handed on, so "
        // gpt-4o " becomes "gpt-4o"; the enabled parameter reaches only the text field, not this
        // action.
        Text(
            label,
            modifier = Modifier
                .clickable(enabled = usable) { onUse(name.value.trim()) }
                .testTag("manual-model-use"),
            color = color,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** One provider's detail: verify-on-device card, model list, change key and remove. */
@Composable
internal fun ProviderDetailContent(
    ui: ModelSetupUi,
    p: Provider,
    actions: ProviderDetailActions,
    onBack: () -> Unit,
) {
    val colors = MikaTheme.colors
    // The dialog, sheet and remove flags are kept as MutableState objects and handed whole to
    // ProviderDetailBody, so the body can open them while this function draws the overlays.
    val changingKeyState = remember { mutableStateOf(false) }
    var changingKey by changingKeyState
    val confirmRemoveState = remember { mutableStateOf(false) }
    var confirmRemove by confirmRemoveState
    // The model whose "use for" sheet is open, if any.
    val sheetForState = remember { mutableStateOf<ModelOption?>(null) }
    var sheetFor by sheetForState
    val listing = ui.listing[p.id]
    val options = ui.sortedOptions(p)
    Page(
        title = ModelsCopy.providerName(p),
        onBack = onBack,
    ) {
        // A provider with no listing entry is treated as Idle.
        ProviderDetailBody(p, ui, listing ?: ListState.Idle, actions, options, colors, changingKeyState, sheetForState, confirmRemoveState).Content()
    }
    // The use-as sheet shows while sheetFor holds a model, and dismissing it sets sheetFor back to
    // null.
    sheetFor?.let { option ->
        val optionId = option.id
        UseAsSheet(
            ui = ui,
            provider = p,
            model = optionId,
            onUse = remember(actions, option) { { role: ModelRole -> actions.use(role, option.id) } },
            onVision = remember(actions, option) { { on: Boolean -> actions.setVision(option.id, on) } },
            onDismiss = remember { { sheetFor = null } },
        )
    }
    // The key is remembered inside this branch, so it is dropped when the dialog closes and every
    // reopen starts empty.
    if (changingKey) {
        var key by remember { mutableStateOf("") }
        MikaDialog(
            onDismissRequest = { changingKey = false },
            title = { Text(ModelsCopy.ChangeKey) },
            text = {
                Column {
                    // PasswordVisualTransformation masks the typed key on screen.
                    OutlinedTextField(
                        value = key,
                        onValueChange = { key = it },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = colors.accent),
                        modifier = Modifier.fillMaxWidth().testTag("key-field"),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        changingKey = false
                        if (key.isNotBlank()) actions.changeKey(key)
                    },
                ) { Text(ModelsCopy.Confirm) }
            },
            dismissButton = {
                TextButton(onClick = { changingKey = false }) { Text(ModelsCopy.Cancel) }
            },
        )
    }
    // The confirmation text lists the roles that use this provider, taken from ui.rolesOf(p),
    // before anything is removed.
    if (confirmRemove) {
        MikaDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text(ModelsCopy.deleteTitle(ModelsCopy.providerName(p))) },
            text = { Text(ModelsCopy.deleteBody(ui.rolesOf(p))) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemove = false
                        actions.remove()
                    },
                    modifier = Modifier.testTag("confirm-delete"),
                ) {
                    // The delete label gets a warning sign and the bad colour; tapping it closes
                    // the dialog first and then calls actions.remove().
                    Text("⚠️  ${ModelsCopy.Delete}", color = colors.bad)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text(ModelsCopy.Cancel) }
            },
        )
    }
}

/**
 * ChatGPT account card. The status row shows Checking while a listing runs, a failure label if it
 * failed, and otherwise a dot lit by the sign-in state. Below it come an optional email row, a
 * manage-usage row and a row that signs in or out, then footer notes.
 */
@Composable
internal fun ChatGptConnection(
    ui: ModelSetupUi,
    chatGptListState: ListState,
    actions: ProviderDetailActions,
) {
    val colors = MikaTheme.colors
    val account = ui.chatGptAccount
    // A missing account counts as signed out.
    val signedIn = account?.signedIn == true
    GroupCard {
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
        // The email row appears only for a non-empty email, held to 81dp wide and ellipsised.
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
        if (signedIn) {
            ListRow(
                title = ModelsCopy.CHATGPT_SIGN_OUT,
                onClick = actions.signOut,
                titleColor = colors.bad,
            )
        } else {
            // While a sign-in is running, the row reads Waiting instead of Continue, and it still
            // calls signIn.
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
    // Shown whenever ui.chatGptLinked is set, signed in or not, as a warning beside the plan note.
    if (ui.chatGptLinked) {
        FooterNote(ModelsCopy.CHATGPT_REVOKE_UNCONFIRMED, color = colors.warn)
    }
    (ui.chatGptSignIn as? ListState.Failed)?.let { state ->
        FooterNote(state.message, color = colors.bad)
    }
}

/**
 * Sign-in account card shared by xAI and OpenRouter providers. It picks the matching account and
 * sign-in state. It offers to make this provider Main when that makes sense, and it shows sign-in
 * or sign-out with notes suited to the kind.
 */
@Composable
internal fun AccountConnection(
    ui: ModelSetupUi,
    provider: Provider,
    openRouterListState: ListState,
    actions: ProviderDetailActions,
) {
    val colors = MikaTheme.colors
    // Only the Xai kind maps to SignInKind.Xai; every other provider kind is treated as
    // OpenRouter.
    val signInKind = if (provider.kind == ProviderConfig.Kind.Xai) SignInKind.Xai else SignInKind.OpenRouter
    val account = when (signInKind) {
        SignInKind.Xai -> ui.xaiAccount
        else -> ui.openRouterAccount
    }
    val signedIn = account?.signedIn == true
    // Only the running flag and the error are used from the sign-in state; its first component is
    // ignored.
    val (_, isSignInRunning, signInError) = ui.signInState(signInKind)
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
        // The status row is enabled only when the account has a non-empty label; its text comes
        // from the openRouterListState passed in, whatever the kind.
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
        // True when the current Main config already points at this provider.
        val usingThisProvider = currentMain?.providerId == provider.id
        // The set-as-main row needs all three: signed in, not already the Main provider, and at
        // least one model to choose from.
        if (signedIn && !usingThisProvider && ui.options(provider).isNotEmpty()) {
            ListRow(
                title = ModelsCopy.SET_MAIN,
                onClick = actions.useAsMain,
                subtitle = ModelsCopy.SET_MAIN_NOTE,
                enabled = true,
                trailing = { ListChevron() },
            )
        }
        // The manage row is always drawn but is tappable only under the same three conditions as
        // the set-as-main row.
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
    // The 403 note is shown only to signed-in xAI accounts.
    if (signedIn && signInKind == SignInKind.Xai) {
        FooterNote(
            ModelsCopy.XAI_403_NOTE,
            modifier = Modifier.testTag("account-403-note"),
            color = colors.warn,
        )
    }
    // Any sign-in error is shown last, in the bad colour.
    signInError?.let { FooterNote(it, color = colors.bad) }
}

// MARK: - 全部模型

@Composable
fun AllModelsContent(
    ui: ModelSetupUi,
    p: Provider,
    actions: ProviderDetailActions,
    onBack: () -> Unit,
) {
    val provider = p
    val colors = MikaTheme.colors
    // The query uses rememberSaveable and survives recreation, but the selected model uses plain
    // remember, so an open sheet is closed after recreation.
    val queryState = rememberSaveable { mutableStateOf("") }
    val query by queryState
    val selectedState = remember { mutableStateOf<ModelOption?>(null) }
    var selectedOption by selectedState

    val listing = ui.listing[provider.id]
    val options = ui.sortedOptions(provider)
    val normalizedQuery = query.trim()
    // Keep every model whose id contains the query, ignoring case; an empty query keeps all.
    val filtered = options.filter { normalizedQuery.isEmpty() || it.id.contains(normalizedQuery, ignoreCase = true) }
    PageBackground {
        // AllModels gets both the full and the filtered lists along with the state holders, so it
        // can tell an empty provider apart from a query with no match.
        AllModels(provider, ui, listing ?: ListState.Idle, options, filtered, normalizedQuery, colors, actions, queryState, selectedState, onBack)
    }
    // Choosing a role calls actions.use with the selected id; dismissing clears the selection and
    // hides the sheet.
    selectedOption?.let { option ->
        UseAsSheet(
            ui = ui, provider = provider, model = option.id,
            onUse = { role -> actions.use(role, option.id) },
            onVision = { actions.setVision(option.id, it) },
            onDismiss = { selectedOption = null },
        )
    }
}

/**
 * Rounds the top corners only for the first row and the bottom corners only for the last. With
 * count 3, index 0 is rounded on top, index 2 at the bottom and index 1 is square; with count 1
 * all four corners are rounded.
 */
internal fun rowShape(index: Int, count: Int): RoundedCornerShape {
    val radius = MikaRadius.card
    return RoundedCornerShape(
        topStart = if (index == 0) radius else 0.dp,
        topEnd = if (index == 0) radius else 0.dp,
        bottomStart = if (index == count - 1) radius else 0.dp,
        bottomEnd = if (index == count - 1) radius else 0.dp,
    )
}

// One tappable model entry showing its id, its tags, its role pills and a chevron.
// Every entry but the first is preceded by a hairline divider.
@Composable
internal fun ModelRow(option: ModelOption, roles: List<ModelRole>, isFirst: Boolean, onClick: () -> Unit) {
    Column {
        // The divider is inset 16dp, lining up with the row's text.
        if (!isFirst) Hairline(inset = 16.dp)
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .testTag("model-${option.id}")
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = option.id, color = MikaTheme.colors.ink, style = modelIdStyle,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The tags sit under the id in a Box with 4dp top padding.
                Box(Modifier.padding(top = 4.dp)) { Tags(option) }
            }
            // One accent pill for each role this model now serves, placed before the chevron.
            for (role in roles) {
                StatusPill(ModelsCopy.roleName(role), tone = PillTone.Accent)
            }
            RowChevron()
        }
    }
}

// Bottom sheet that assigns one model of a provider to a role.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UseAsSheet(
    ui: ModelSetupUi,
    provider: Provider,
    model: String,
    onUse: (ModelRole) -> Unit,
    onVision: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MikaTheme.colors
    // skipPartiallyExpanded opens the sheet fully at once, with no half-open step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = colors.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 8.dp)
                .testTag("use-as"),
        ) {
            Text(
                model,
                modifier = Modifier.padding(horizontal = 16.dp),
                style = modelIdStyle,
                color = colors.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                ModelsCopy.useAsSubtitle(ModelsCopy.providerName(provider)),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 6.dp),
                style = MikaType.caption,
                color = colors.ink3,
            )
            // One radio row per ModelRole entry, in enum order; a tap assigns that role, then
            // closes the sheet.
            ModelRole.entries.forEachIndexed { index, role ->
                val picked = ui.picked(role, provider.id, model)
                RadioRow(
                    label = ModelsCopy.roleName(role),
                    selected = picked,
                    onClick = {
                        onUse(role)
                        onDismiss()
                    },
                    detail = if (picked) ModelsCopy.IN_USE else ModelsCopy.roleWhat(role),
                    first = index == 0,
                )
            }
            // The sees-images switch appears only when the model is in the provider's option list,
            // so a model entered by hand that is not listed gets no switch.
            ui.options(provider).firstOrNull { it.id == model }?.let { option ->
                val visionRole = ModelRole.Vision in ui.rolesOf(provider.id, model)
                // The switch state comes from ModelOptions.seesImages, given the listed vision
                // capability, the user override and whether the model holds the Vision role;
                // flipping it calls onVision.
                val seen = ModelOptions.seesImages(option.capabilities.vision, option.visionOverride, visionRole)
                ListRow(
                    null,
                    title = ModelsCopy.SEES_IMAGES,
                    subtitle = ModelsCopy.seesNote(option, visionRole),
                    trailing = { MikaSwitch(seen, onVision) },
                )
            }
            // The cancel row only dismisses the sheet and assigns nothing.
            ListRow(
                null,
                title = ModelSetupCopy.CANCEL,
                titleColor = colors.ink2,
                onClick = onDismiss,
            )
        }
    }
}
