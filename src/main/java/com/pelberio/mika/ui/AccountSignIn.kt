/*
 * Builds each provider's sign-in state from ModelSetupUi and draws the sign-in card group and the
 * per-provider bottom sheet. signInState feeds both the group rows and the sheet body, so both
 * show the same signed-in, waiting and failure status. ChatGPT sign-in has its own chatGptSignIn
 * state, while every other kind reads the single shared accountSignIn record. The sheet body shows
 * either a device-code view or an intro view. Taps are passed to the SignInSheetActions callbacks
 * or to the group's lambdas, and this code never changes the sign-in state itself.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.StatusPill

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Sign-in state of one provider: the id of its provider entry once signed in (else `null`),
 * whether a sign-in is running, and the failure message of the last attempt, if any.
 */
fun ModelSetupUi.signInState(kind: SignInKind): Triple<String?, Boolean, String?> = when (kind) {
  // The provider id is used only when chatGptAccount reports signedIn, and a null account counts
  // as signed out. A failure message appears only while chatGptSignIn is in the Failed state.
  SignInKind.ChatGpt -> {
    val providerId = providers.firstOrNull { it.kind == ProviderConfig.Kind.ChatGpt }?.id
      ?.takeIf { chatGptAccount?.signedIn == true }
    Triple(
      providerId,
      chatGptSignIn == ListState.Running,
      (chatGptSignIn as? ListState.Failed)?.message,
    )
  }
  else -> {
    // Every kind that is not Xai falls through to the openRouterAccount flag.
    val signedIn = if (kind == SignInKind.Xai) {
      xaiAccount?.signedIn == true
    } else {
      openRouterAccount?.signedIn == true
    }
    // xAI entries are matched by provider kind and the others by their signIn field. When several
    // entries match, the first one in the providers list is used.
    val providerId = providers.firstOrNull {
      if (kind == SignInKind.Xai) it.kind == ProviderConfig.Kind.Xai else it.signIn == "openrouter"
    }?.id
    // The account sign-in state is shared, so it only counts for the provider it belongs to.
    val mine = accountSignIn.provider == kind.account
    // For example, while an xAI sign-in runs, the OpenRouter row gets mine == false. Its running
    // value is then false and its failure is null, so it shows neither a waiting pill nor the xAI
    // error.
    Triple(
      providerId?.takeIf { signedIn },
      mine && accountSignIn.running,
      accountSignIn.failure?.takeIf { mine },
    )
  }
}

/**
 * The account sign-in section: one card with a row per [SignInKind].
 */
@Composable
fun AccountSignInGroup(
  ui: ModelSetupUi,
  onOpen: (SignInKind) -> Unit,
  openProvider: (String) -> Unit,
) {
  GroupLabel(ModelsCopy.SIGN_IN_GROUP)
  GroupCard {
    // first marks only the row at index 0. The third component of the triple (the error) is not
    // used by the rows.
    SignInKind.entries.forEachIndexed { index, kind ->
      val (providerId, running) = ui.signInState(kind)
      // Once signed in, the row opens the provider's settings instead of another sign-in.
      Box(modifier = Modifier.testTag("signin-${kind.tag}")) {
        ListRow(
          null,
          title = kind.label,
          subtitle = ModelsCopy.signInRowLine(kind),
          first = index == 0,
          onClick = { if (providerId != null) openProvider(providerId) else onOpen(kind) },
        ) {
          // Signed-in status takes priority over waiting, and the chevron shows only when neither
          // applies.
          when {
            providerId != null -> StatusPill(ModelsCopy.STATUS_SIGNED_IN, PillTone.Ok)
            running -> StatusPill(ModelsCopy.signInWaiting(kind), PillTone.Warn)
            else -> RowChevron()
          }
        }
      }
    }
  }
}

/**
 * One provider's sign-in sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignInSheet(ui: ModelSetupUi, kind: SignInKind, actions: SignInSheetActions) {
  val colors = MikaTheme.colors
  // With skipPartiallyExpanded set to true, the sheet opens straight to full height instead of
  // stopping halfway.
  ModalBottomSheet(
    onDismissRequest = actions.dismiss,
    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    containerColor = colors.surface,
    shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
  ) {
    SignInSheetBody(ui, kind, actions)
  }
}

@Composable
fun SignInSheetBody(ui: ModelSetupUi, kind: SignInKind, actions: SignInSheetActions) {
  val (_, running, error) = ui.signInState(kind)
  // The device code is only shown while an xAI sign-in is running.
  val userCode = ui.accountSignIn.userCode.takeIf { running && kind == SignInKind.Xai && !it.isBlank() }

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .navigationBarsPadding()
      .padding(start = 20.dp, end = 20.dp, bottom = 20.dp)
      .testTag("signin-sheet-${kind.tag}"),
  ) {
    // A non-null userCode means an xAI sign-in is running with a code, so the device-code view
    // replaces the intro.
    if (userCode != null) {
      DeviceCodeBody(ui.accountSignIn, userCode) { actions.cancel(kind) }
    } else {
      // busy means this kind is idle while some other sign-in is running. For example, if ChatGPT
      // is running and the xAI sheet is opened, running is false and busy is true. The start
      // button is then disabled and the busy note appears.
      IntroBody(kind, running, error, busy = !running && (ui.chatGptSignIn == ListState.Running || ui.accountSignIn.running), actions = actions)
    }
  }
}

@Composable
private fun IntroBody(kind: SignInKind, running: Boolean, error: String?, busy: Boolean, actions: SignInSheetActions) {
  val colors = MikaTheme.colors
  Text(
    text = ModelsCopy.signInTitle(kind),
    style = MikaType.title,
    color = colors.ink,
    modifier = Modifier.fillMaxWidth(),
    textAlign = TextAlign.Center,
  )
  Text(
    text = ModelsCopy.signInBody(kind),
    fontSize = 13.5.sp,
    lineHeight = 21.sp,
    color = colors.ink2,
    modifier = Modifier.padding(top = 10.dp),
  )
  // The risk and info notes are optional per kind. Each is drawn only when ModelsCopy returns text
  // for that kind.
  ModelsCopy.signInRisk(kind)?.let { risk ->
    Note(risk, colors.warnSoft, colors.warn, Modifier.testTag("signin-risk"))
  }
  ModelsCopy.signInInfo(kind)?.let { info ->
    Note(info, fill = colors.fill, ink = colors.ink2)
  }

  // Start is disabled both while this kind is running and while another sign-in is busy. This
  // keeps a second sign-in from starting on top of the one in progress.
  MikaButton(
    text = ModelsCopy.signInStart(kind),
    onClick = { actions.start(kind) },
    enabled = !running && !busy,
    modifier = Modifier.fillMaxWidth().padding(top = 16.dp).testTag("signin-start"),
  )
  // Another sign-in is already running.
  if (busy) {
    Text(
      ModelsCopy.SIGN_IN_BUSY,
      fontSize = 13.sp,
      lineHeight = 18.sp,
      color = colors.ink2,
      modifier = Modifier.padding(top = 10.dp).testTag("signin-busy"),
    )
  }
  // The inline cancel link appears only while this kind itself is running, never when merely busy.
  if (running) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(
        ModelsCopy.signInWaiting(kind),
        modifier = Modifier.weight(1f),
        fontSize = 13.sp,
        lineHeight = 18.sp,
        color = colors.ink2,
      )
      Text(
        ModelSetupCopy.CANCEL,
        fontSize = 13.sp,
        color = colors.accent,
        modifier = Modifier
          .clickable(onClick = { actions.cancel(kind) })
          .padding(start = 12.dp, top = 4.dp, bottom = 4.dp)
          .testTag("signin-cancel"),
      )
    }
  }

  // The error stays visible alongside the start button, so the user can retry after a failure.
  error?.let {
    Text(
      it,
      fontSize = 13.sp,
      lineHeight = 18.sp,
      color = colors.bad,
      modifier = Modifier.padding(top = 10.dp).testTag("signin-failed"),
    )
  }
  // The API-key fallback is offered only for kinds that have a keyPreset, and it is hidden while
  // their sign-in runs.
  if (kind.keyPreset != null && !running) {
    MikaButton(
      ModelsCopy.SIGN_IN_USE_KEY,
      { actions.useApiKey(kind) },
      modifier = Modifier.fillMaxWidth().padding(top = 4.dp).testTag("signin-use-key"),
      kind = ButtonKind.Text,
      size = ButtonSize.Medium,
    )
  }
}

@Composable
private fun DeviceCodeBody(ui: AccountSignInUi, userCode: String, onCancel: () -> Unit) {
  val colors = MikaTheme.colors
  val context = LocalContext.current
  Text(
    ModelsCopy.XAI_CODE_TITLE,
    style = MikaType.title,
    color = colors.ink,
    modifier = Modifier.fillMaxWidth(),
    textAlign = TextAlign.Center,
  )
  Text(
    ModelsCopy.XAI_CODE_BODY,
    fontSize = 13.5.sp,
    lineHeight = 21.sp,
    color = colors.ink2,
    textAlign = TextAlign.Center,
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 10.dp),
  )

  Text(
    userCode,
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 16.dp)
      .testTag("signin-code"),
    fontFamily = FontFamily.Monospace,
    fontSize = 30.sp,
    lineHeight = 36.sp,
    letterSpacing = 4.sp,
    fontWeight = FontWeight.SemiBold,
    color = colors.ink,
    textAlign = TextAlign.Center,
  )

  // Minutes left before the code expires, never less than one.
  if (ui.expiresAtMs > 0) {
    // Integer division truncates the result. For example, 150,000 ms left gives 2 minutes. An
    // expiry already in the past gives a negative number, which is raised to 1.
    val minutes = ((ui.expiresAtMs - System.currentTimeMillis()) / 60_000).coerceAtLeast(1)
    Text(
      ModelsCopy.codeValid(minutes.toInt()),
      modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
      style = MikaType.hint,
      color = colors.ink3,
      textAlign = TextAlign.Center,
    )
  }

  // The click lambda captures the composition's Context, which is then used for the clipboard, the
  // toast and the browser launch.
  MikaButton(
    text = ModelsCopy.XAI_CODE_COPY_REOPEN,
    onClick = { copyAndReopen(context, userCode, ui.openUrl) },
    kind = ButtonKind.Tonal,
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 16.dp)
      .testTag("signin-copy-reopen"),
  )

  Text(
    ModelsCopy.XAI_CODE_WAITING,
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 14.dp),
    fontSize = 13.sp,
    color = colors.ink2,
    textAlign = TextAlign.Center,
  )

  // This button uses the same signin-cancel tag as the intro's cancel link, and it calls onCancel,
  // which the body routes to actions.cancel(kind).
  MikaButton(
    text = ModelSetupCopy.CANCEL,
    onClick = onCancel,
    kind = ButtonKind.Text,
    size = ButtonSize.Medium,
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 4.dp)
      .testTag("signin-cancel"),
  )
}

/**
 * Copies the code to the clipboard and reopens the sign-in page.
 */
private fun copyAndReopen(context: Context, code: String, url: String) {
  // If the clipboard service comes back null, the copy is skipped, but the toast below still says
  // the code was copied.
  context.getSystemService(ClipboardManager::class.java)
    ?.setPrimaryClip(ClipData.newPlainText("code", code))
  Toast.makeText(context, tr(R.string.account_signin_copied), Toast.LENGTH_SHORT).show()
  // A blank url only copies the code and skips opening the browser.
  if (!url.isBlank()) openInBrowser(context, url)
}

/**
 * A tinted note inside the sheet.
 */
@Composable
private fun Note(
  text: String,
  fill: Color,
  ink: Color,
  modifier: Modifier = Modifier,
) {
  // The top padding is applied before the background, so the gap above the note stays untinted.
  // The inner padding is applied inside the tinted rounded box.
  Text(
    text,
    modifier = modifier
      .fillMaxWidth()
      .padding(top = 12.dp)
      .background(fill, RoundedCornerShape(12.dp))
      .padding(horizontal = 12.dp, vertical = 10.dp),
    fontSize = 12.5.sp,
    lineHeight = 19.sp,
    color = ink,
  )
}
