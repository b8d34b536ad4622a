/*
 * Runs a guided phone-helper setup as a checklist screen and also supplies the helper's settings
 * section and a one-line entry card. PhoneSetupScreen gathers detection inputs from SystemStatus,
 * the pairing discovery and repair flows, and its own saveable flags, then asks PhoneSetupFlow for
 * a SetupView. It runs side effects keyed on that view and passes the view with callbacks to
 * PhoneSetupContent. The content draws every SetupStep as a StepRow, and only the current step's
 * row opens CurrentStepBody with its notices and buttons. User actions return as lambdas that call
 * onFix with a Fix, call the PairingCoordinator, or change the saved flags, and the next
 * composition rebuilds the view from those flags.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pelberio.mika.R
import com.pelberio.mika.about.Diagnostics
import com.pelberio.mika.about.DiagnosticsCollector
import com.pelberio.mika.about.setupInputs
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.setup.PairingCoordinator
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.PairingCode
import com.pelberio.mika.core.shell.PairingNotifyIssue
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.core.shell.StepMark
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.ProgressDots
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.components.keepsKeyboard
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 已去过的「关」类屏集合的存取：按名以逗号连接存，恢复时忽略不认识的名。 */
private val StepSetSaver: Saver<Set<SetupStep>, String> =
  Saver(
    save = { set -> set.joinToString(",") { it.name } },
    restore = { saved -> saved.split(',').mapNotNull { name -> SetupStep.entries.firstOrNull { it.name == name } }.toSet() },
  )

/** 引导式配置屏：流转交给 [PhoneSetupFlow]，本屏只组装它要的侦测输入、渲染它给的屏、把结果路由回流程。 */
@Composable
fun PhoneSetupScreen(
  status: SystemStatus,
  repairMode: Boolean,
  onFix: (Fix) -> Unit,
  onboardingMode: Boolean = false,
  onDone: () -> Unit,
) {
  // The context feeds PhoneServices, the clipboard and toast in the USB copy action, and the
  // diagnostics collector.
  val context = LocalContext.current
  // 配对协调器与发现 / 扫描端口状态流。
  val services = remember { PhoneServices.of(context) }
  // The coordinator receives every pairing call on this screen: begin, startRepair, submit, end,
  // cancelRepair, and its scope for port selection.
  val pairing = services.pairing
  // Collected as state, so each new discovery value recomposes the screen and changes the
  // setupInputs passed to the flow.
  val discovery by services.shellControl.pairingDiscovery.collectAsState()
  // Only chooses the WorkingLine text on the Connect row: the scanning text or the generic working
  // text.
  val scanningPorts by services.shellManager.scanningPorts.collectAsState()
  status.builtinShell
  // 外部请求修复时，只启动一次重配对。
  var repairStarted by rememberSaveable { mutableStateOf(false) }
  // The flag is set before startRepair, so a recomposition caused by the repair flow sees it as
  // true and does not start the repair again. Because it is saveable, it also survives recreation.
  if (repairMode && !repairStarted) {
    repairStarted = true
    pairing.startRepair()
  }
  // The repair state enters the flow as the repair input, so a running repair changes the phase
  // and marks the flow produces.
  val repairView by pairing.repairing.collectAsState()

  /** 本轮已访问的「关」类屏。 */
  var seenSteps by rememberSaveable(stateSaver = StepSetSaver) { mutableStateOf(emptySet<SetupStep>()) }
  /** 「再看一遍」打开的关类屏。 */
  var revisit by rememberSaveable { mutableStateOf<SetupStep?>(null) }
  /** 是否已请示过通知授权：自动请示只触发一次。 */
  var askedNotifications by rememberSaveable { mutableStateOf(false) }
  /** 本次引导里是否跳过无障碍。 */
  var accessibilitySkipped by rememberSaveable { mutableStateOf(false) }
  /** 诊断 sheet 是否展开。 */
  var showDiagnostics by rememberSaveable { mutableStateOf(false) }
  /** 是否已提示过 USB 方式。 */
  var usbAsked by rememberSaveable { mutableStateOf(false) }
  /** 当前滞留点已停留的毫秒数，计到 45s 为止。 */
  var stalledMs by remember { mutableLongStateOf(0L) }

  // Rebuilt on every composition from live status plus the local flags. seenSteps is passed as the
  // confirmed steps, and stalledMs lets the flow react to how long the user has been stuck.
  val inputs =
    status.setupInputs(
      discovery, repair = repairView, accessibilitySkipped = accessibilitySkipped,
      confirmed = seenSteps, revisit = revisit, stalledMs = stalledMs, usbAsked = usbAsked,
    )
  // Everything below reads this view: the effects keyed on its fields, the USB and revisit logic,
  // and the rendering.
  val view = PhoneSetupFlow.view(inputs)

  /** 滞留计时：滞留点一变即清零，没有滞留点则不计；之后每秒更新一次，到 45s 停。 */
  val stallPoint = PhoneSetupFlow.stallPoint(view)
  // Keyed on the stall point, so a new point cancels the running loop and starts a new one from
  // zero. The loop reads the monotonic clock after each one-second delay and stops at the first
  // value of 45_000 or more. For example, a reading of 44_900 allows one more delay, and the next
  // reading of about 45_900 ends the loop.
  LaunchedEffect(stallPoint) {
    // The reset comes before the null check, so leaving a stall point for no stall point also
    // returns the counter to zero.
    stalledMs = 0
    if (stallPoint == null) return@LaunchedEffect
    // The elapsed time is measured from this instant instead of counting ticks, so late delays do
    // not undercount the stall.
    val since = SystemClock.elapsedRealtime()
    while (stalledMs < 45_000L) {
      delay(1_000)
      stalledMs = SystemClock.elapsedRealtime() - since
    }
  }
  // 流程给出 USB 备选时记下已提示过。
  LaunchedEffect(view.usbFallback) {
    // This only ever sets the flag to true. Once the USB fallback has appeared, usbAsked stays set
    // for this saved state even after the fallback goes away.
    if (view.usbFallback) usbAsked = true
  }

  // 「再看一遍」的步骤：先看到未开启、之后检测到已开启，就退出再看。
  val revisitStep = revisit
  // This is null when nothing is being revisited. Otherwise it is the flow's detection of that
  // step against the current inputs.
  val revisitDetected = revisitStep?.let { PhoneSetupFlow.detected(it, inputs) }
  // Keyed on revisit, so opening a different step starts its flag again at false.
  var revisitSawOff by rememberSaveable(revisit) { mutableStateOf(false) }
  // Revisit closes itself only on an off-then-on sequence. If the step was already detected as on
  // when it was opened, the flag stays false and the revisit stays open until the user confirms,
  // skips or goes back.
  LaunchedEffect(revisit, revisitDetected) {
    if (revisitDetected == false) revisitSawOff = true
    else if (revisitDetected == true && revisitSawOff) revisit = null
  }
  // 流程进入工作中或成功时退出再看。
  LaunchedEffect(view.phase) { if (view.phase == SetupPhase.Working || view.phase == SetupPhase.Success) revisit = null }
  // 当前步是配对码时开始接收配对码。
  LaunchedEffect(view.current) {
    // Keyed on view.current, so begin runs once each time the flow arrives at the pairing-code
    // step, not on every recomposition.
    if (view.current == SetupStep.PairingCode) {
      pairing.begin()
    }
  }
  // 切到后台（onStop）时，若仍在配对码步则再次开始接收。
  LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
    // The pairing-code step sends the user out to system settings. Each stop while this step is
    // current calls begin again.
    if (view.current == SetupStep.PairingCode) pairing.begin()
  }
  // 走到配对码步即视为跳过无障碍。
  LaunchedEffect(view.current) {
    // Reaching the pairing-code step marks accessibility as skipped. This flag, like
    // onSkipAccessibility below, is only ever set to true.
    if (view.current == SetupStep.PairingCode) accessibilitySkipped = true
  }
  // 通知关着时只自动请示一次放行。
  val notificationsOff = view.notifyIssue == PairingNotifyIssue.NotificationsOff
  // This fires when notificationsOff becomes true. The saveable askedNotifications flag limits the
  // automatic request to one across recompositions and recreation, and later requests come only
  // from the in-card button.
  LaunchedEffect(notificationsOff) {
    if (notificationsOff && !askedNotifications) {
      askedNotifications = true
      onFix(Fix.AllowNotifications)
    }
  }
  // 成功后清掉待处理的配置提示。
  LaunchedEffect(view.phase) { if (view.phase == SetupPhase.Success) services.setupPrompt.clear() }
  // 刷新 USB 脚本并取其命令。
  LaunchedEffect(Unit) { services.shellManager.usbScript.refresh() }
  // Remembered without keys, so the command read on first composition is the value kept for the
  // screen's lifetime.
  val usbCommand = remember { services.shellManager.usbScript.command() }
  // Keyed on context and command so the copy action keeps the same identity across recompositions.
  // RunUsbCommand fixes reuse it, as does the USB card's copy button.
  val onCopyUsb: () -> Unit = remember(context, usbCommand) {
    {
      context.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText(PhoneSetupCopy.USB_TITLE, usbCommand))
      // A short toast confirms the copy, since the clipboard change is not otherwise visible.
      Toast.makeText(context, PhoneSetupCopy.USB_COPIED, Toast.LENGTH_SHORT).show()
    }
  }
  // 退出：引导或失败相位只结束配对会话，其余取消修复；然后关闭。
  val onCancel = {
    if (view.phase == SetupPhase.Guide || view.phase == SetupPhase.Failed) pairing.end() else pairing.cancelRepair()
    onDone()
  }
  // System back, the top-bar back arrow, and the Done, Got it and Later buttons all run this same
  // onCancel.
  BackHandler(onBack = onCancel)
  // 通知已放行，但有提醒或结果频道被调低。
  val headsUpLowered = status.notificationsAllowed && (status.attentionLowered || status.resultLowered)
  // Copied to a local so the plain value, not the delegate, is passed into the content.
  val scanning = scanningPorts
  // onConnectPort runs selectPairingPort inside the pairing coordinator's scope, wrapped in
  // runCatching, so a thrown failure is dropped instead of propagating. Its result reaches the
  // screen only through the observed flows.
  PhoneSetupContent(
    view = view,
    onStepAction = { onSetupStepSelected(onFix, pairing, it) },
    onFailureFix = { onFixSelected(onFix, pairing, onCopyUsb, it) },
    onAllowNotifications = { onFix(Fix.AllowNotifications) },
    onConfirmStep = { step ->
      seenSteps = seenSteps + step
      revisit = null
    },
    onSubmit = { code, port -> pairing.submit(code, port) },
    onClose = onCancel,
    headsUpLowered = headsUpLowered,
    onOpenHeadsUp = { channelForStatus(onFix, status) },
    onAppInfo = { onFix(Fix.OpenAppInfo) },
    onSkipAccessibility = { accessibilitySkipped = true; revisit = null },
    onRevisit = { revisit = it },
    onboarding = onboardingMode,
    onOpenPairingChannel = { onFix(Fix.OpenPairingChannel) },
    onDiagnostics = { showDiagnostics = true },
    scanning = scanning,
    onConnectPort = { port -> services.pairing.scope.launch { runCatching { services.shellControl.selectPairingPort(port) } } },
    usbCommand = usbCommand,
    onAskUsb = { usbAsked = true },
    onCopyUsbCommand = onCopyUsb,
  )
  // The sheet gets a load lambda, so diagnostics are collected from context, status and the
  // current inputs only when the sheet asks for them.
  if (showDiagnostics) {
    DiagnosticsSheet(
      load = { Diagnostics.render(DiagnosticsCollector.collect(context, status, inputs)) },
      onDismiss = { showDiagnostics = false },
    )
  }
}

// Handlers that map a chosen setup step, fix or status to the matching navigation action.

private fun onSetupStepSelected(onFix: (Fix) -> Unit, coordinator: PairingCoordinator, step: SetupStep) {
    // The when is exhaustive over SetupStep, so adding a step will not compile until it is mapped
    // here.
    when (step) {
        SetupStep.DeveloperOptions -> onFix(Fix.OpenAboutPhone)
        SetupStep.UsbDebugging -> onFix(Fix.OpenUsbDebugging)
        SetupStep.Accessibility -> onFix(Fix.OpenAccessibility)
        SetupStep.WirelessDebugging -> onFix(Fix.OpenDeveloperOptions)
        // For the pairing-code step, begin must come before leaving for the wireless debugging
        // settings, so the app is already listening when the code appears.
        SetupStep.PairingCode -> {
            // Start listening for the pairing code before leaving for the system settings.
            coordinator.begin()
            onFix(Fix.OpenWirelessDebugging)
        }
        // The connect step opens nothing, because the work happens inside the app.
        SetupStep.Connect -> Unit
    }
}

/**
 * Maps a failure's BuiltinShellFix to an action. Every case except RunUsbCommand goes through
 * onFix, and RePair also begins pairing first.
 */
private fun onFixSelected(
    onFix: (Fix) -> Unit,
    coordinator: PairingCoordinator,
    onRunUsbCommand: () -> Unit,
    fix: BuiltinShellFix,
) {
    when (fix) {
        BuiltinShellFix.Retry -> onFix(Fix.RetryPhoneHelper)
        // Mirrors the pairing-code step action: start listening, then open wireless debugging.
        BuiltinShellFix.RePair -> {
            coordinator.begin()
            onFix(Fix.OpenWirelessDebugging)
        }
        BuiltinShellFix.OpenWifi -> onFix(Fix.OpenWifi)
        BuiltinShellFix.OpenWirelessDebugging -> onFix(Fix.OpenWirelessDebugging)
        // The USB fix does not navigate anywhere; it copies the USB command to the clipboard
        // through the screen's copy action.
        BuiltinShellFix.RunUsbCommand -> onRunUsbCommand()
    }
}

/**
 * The attention channel wins when both channels are lowered. Only a lowered result channel alone
 * opens the result channel, and the caller shows this entry only when at least one of the two is
 * lowered.
 */
private fun channelForStatus(onFix: (Fix) -> Unit, status: SystemStatus) {
    onFix(if (status.attentionLowered) Fix.OpenAttentionChannel else Fix.OpenResultChannel)
}

// Draws the setup page body for the current phase.
@Composable
fun PhoneSetupContent(
    view: SetupView,
    onStepAction: (SetupStep) -> Unit,
    onFailureFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onConfirmStep: (SetupStep) -> Unit,
    onSubmit: (String, Int?) -> Unit,
    onClose: () -> Unit,
    headsUpLowered: Boolean = false,
    onOpenHeadsUp: () -> Unit = {},
    onAppInfo: () -> Unit = {},
    onSkipAccessibility: () -> Unit = {},
    /** Re-enters a step; offered only in the Guide and Failed phases. */
    onRevisit: (SetupStep?) -> Unit = {},
    /** First-run mode: shows the onboarding progress dots and the start-using
     *  label on the success button. */
    onboarding: Boolean = false,
    onOpenPairingChannel: () -> Unit = {},
    /** Non-null shows the diagnostics button below the action. */
    onDiagnostics: (() -> Unit)? = null,
    scanning: Boolean = false,
    onConnectPort: ((Int) -> Unit)? = null,
    usbCommand: String? = null,
    onAskUsb: () -> Unit = {},
    onCopyUsbCommand: () -> Unit = {},
) {
    // Steps can only be revisited in the Guide and Failed phases.
    val canRevisit = view.phase == SetupPhase.Guide || view.phase == SetupPhase.Failed
    // Theme colors are read once here and passed down to the unavailable card.
    val colors = MikaTheme.colors
    PageBackground {
        // Navigation-bar insets are applied to the whole column, so the pinned action bar stays
        // clear of the system buttons.
        Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars)) {
            TopBar(
                title = PhoneSetupCopy.BAR_TITLE,
                navIcon = MikaIcons.back,
                onNav = onClose,
                navDescription = stringResource(R.string.back),
            )
            // weight(1f) gives the scrolling body all the height the top bar and action bar leave
            // free, which keeps the action bar pinned at the bottom.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            ) {
                // The Unavailable phase replaces the intro, the step card and both footer notes
                // with a single explanation card.
                if (view.phase == SetupPhase.Unavailable) {
                    GroupCard {
                        PhoneSetupUnavailableCard(colors = colors)
                    }
                } else {
                    // Success swaps the intro for a completion line, and the step card still shows
                    // below it.
                    if (view.phase == SetupPhase.Success) {
                        // On success the body carries a single completion line.
                        Text(
                            text = PhoneSetupCopy.SUCCESS_LINE,
                            modifier = Modifier
                                .padding(top = 4.dp, bottom = 16.dp)
                                .testTag("setup-success"),
                            style = MikaType.body,
                            color = colors.ok,
                            fontWeight = FontWeight.SemiBold,
                        )
                    } else {
                        // The introductory line shown in every other live phase.
                        Text(
                            text = PhoneSetupCopy.INTRO,
                            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                            fontSize = 14.5.sp,
                            lineHeight = 23.sp,
                            color = colors.ink2,
                        )
                    }
                    // One grouped card holding the setup steps.
                    GroupCard {
                        SetupGroupCardBody(
                            view = view,
                            onRevisit = onRevisit,
                            canRevisit = canRevisit,
                            onStepAction = onStepAction,
                            onFailureFix = onFailureFix,
                            onAllowNotifications = onAllowNotifications,
                            onOpenPairingChannel = onOpenPairingChannel,
                            headsUpLowered = headsUpLowered,
                            onOpenHeadsUp = onOpenHeadsUp,
                            onConfirmStep = onConfirmStep,
                            onSubmit = onSubmit,
                            onAppInfo = onAppInfo,
                            onSkipAccessibility = onSkipAccessibility,
                            onDiagnostics = onDiagnostics,
                            onConnectPort = onConnectPort,
                            scanning = scanning,
                            usbCommand = usbCommand,
                            onCopyUsbCommand = onCopyUsbCommand,
                            onAskUsb = onAskUsb,
                        )
                    }
                    // The revisit note shows only while some step can be
                    // revisited; the skip note shows until success.
                    if (
                        SetupStep.entries.any { isRevisitable(canRevisit, view, it) }
                    ) {
                        // Uses the same predicate as each row's onClick, so the note appears
                        // exactly when at least one row can be tapped.
                        FooterNote(text = PhoneSetupCopy.REVISIT_NOTE)
                    }
                    if (view.phase != SetupPhase.Success) {
                        // The skip note is shown in every live phase except Success.
                        FooterNote(text = PhoneSetupCopy.SKIP_NOTE)
                    }
                }
            }
            // The bottom action bar stays pinned below the scrolling content.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
            ) {
                // On success, the restart note sits centered above the Done button.
                if (view.phase == SetupPhase.Success) {
                    // The note text depends on view.restart, the helper restart state the flow
                    // reports.
                    Text(
                        text = PhoneSetupCopy.successNote(view.restart),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp),
                        color = colors.ink3,
                        textAlign = TextAlign.Center,
                        style = MikaType.caption,
                    )
                }
                // First-run mode shows the onboarding progress dots.
                if (onboarding) {
                    // The dots appear only in first-run mode, with their position taken from the
                    // onboarding step for the phone.
                    ProgressDots(
                        count = 3,
                        current = Onboarding.dot(OnboardingStep.Phone),
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                // The when is exhaustive over SetupPhase. Every branch closes through onClose, and
                // the phases differ only in label and style: a full button for Success and
                // Unavailable, a medium text button for the rest.
                when (view.phase) {
                    SetupPhase.Success -> MikaButton(
                        text = if (onboarding) PhoneSetupCopy.START_USING else PhoneSetupCopy.SUCCESS_DONE,
                        onClick = onClose,
                        modifier = Modifier.fillMaxWidth().testTag("setup-done"),
                    )
                    SetupPhase.Unavailable -> MikaButton(
                        text = stringResource(R.string.ok_got_it),
                        onClick = onClose,
                        modifier = Modifier.fillMaxWidth().testTag("setup-got-it"),
                    )
                    SetupPhase.Guide, SetupPhase.Working, SetupPhase.Failed -> MikaButton(
                        text = PhoneSetupCopy.LATER,
                        onClick = onClose,
                        modifier = Modifier.fillMaxWidth().testTag("setup-later"),
                        kind = ButtonKind.Text,
                        size = ButtonSize.Medium,
                    )
                }
                // Low-emphasis diagnostics entry under the action, when provided.
                if (onDiagnostics != null) {
                    // The diagnostics button appears only when a callback is passed, so callers
                    // without diagnostics never show it.
                    MikaButton(
                        text = PhoneSetupCopy.DIAGNOSTICS,
                        onClick = onDiagnostics,
                        modifier = Modifier.fillMaxWidth().testTag("setup-diagnostics"),
                        kind = ButtonKind.Text,
                        size = ButtonSize.Small,
                    )
                }
            }
        }
    }
}

/** The steps in order, each a row; the current one opens its body, finished ones reopen when they may. */
@Composable
private fun SetupGroupCardBody(
    view: SetupView,
    onRevisit: (SetupStep?) -> Unit,
    canRevisit: Boolean,
    onStepAction: (SetupStep) -> Unit,
    onFailureFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onOpenPairingChannel: () -> Unit,
    headsUpLowered: Boolean,
    onOpenHeadsUp: () -> Unit,
    onConfirmStep: (SetupStep) -> Unit,
    onSubmit: (String, Int?) -> Unit,
    onAppInfo: () -> Unit,
    onSkipAccessibility: () -> Unit,
    onDiagnostics: (() -> Unit)?,
    onConnectPort: ((Int) -> Unit)?,
    scanning: Boolean,
    usbCommand: String?,
    onCopyUsbCommand: () -> Unit,
    onAskUsb: () -> Unit,
) {
    // Every step is drawn in enum order. marks.getValue throws if a step has no mark, so the view
    // must carry a mark for each entry. The first row drops its divider, and the current row hides
    // its brief because its body takes that place.
    SetupStep.entries.forEachIndexed { i, step ->
        StepRow(
            step = step,
            mark = view.marks.getValue(step),
            hideBrief = step == view.current,
            hideHairline = i == 0,
            onClick = if (isRevisitable(canRevisit, view, step)) ({ onRevisit(step) }) else null,
        ) {
            // A fresh PhoneSetupStepContent is built and invoked right away as the row's content.
            PhoneSetupStepContent(
                step, view, onStepAction, onFailureFix, onAllowNotifications, onOpenPairingChannel, headsUpLowered,
                onOpenHeadsUp, onConfirmStep, onSubmit, onAppInfo, onSkipAccessibility, onRevisit, onDiagnostics,
                onConnectPort, scanning, usbCommand, onCopyUsbCommand, onAskUsb,
            )()
        }
    }
}

/** The wireless-debugging port typed on the connect step: a number 1..65535, or null. */
private object ConnectPortInput {
    /**
     * Surrounding spaces are trimmed before parsing. For example, " 37123 " gives 37123, while
     * "0", "70000" and "abc" all give null.
     */
    fun parse(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it in 1..65535 }
}

// Conteudo de uma etapa no card: corpo da etapa atual, linha de progresso e atalhos de USB.
internal class PhoneSetupStepContent(
    private val step: SetupStep,
    private val view: SetupView,
    private val onStepAction: (SetupStep) -> Unit,
    private val onFailureFix: (BuiltinShellFix) -> Unit,
    private val onAllowNotifications: () -> Unit,
    private val onOpenPairingChannel: () -> Unit,
    private val headsUpLowered: Boolean,
    private val onOpenHeadsUp: () -> Unit,
    private val onConfirmStep: (SetupStep) -> Unit,
    private val onSubmit: (String, Int?) -> Unit,
    private val onAppInfo: () -> Unit,
    private val onSkipAccessibility: () -> Unit,
    private val onRevisit: (SetupStep?) -> Unit,
    private val onDiagnostics: (() -> Unit)?,
    private val onConnectPort: ((Int) -> Unit)?,
    private val scanning: Boolean,
    private val usbCommand: String?,
    private val onCopyUsbCommand: () -> Unit,
    private val onAskUsb: () -> Unit,
) {
    /**
     * Draws in a fixed order: the current step's body, then the working spinner on the Connect
     * row, then the USB card or USB link.
     */
    @Composable
    operator fun invoke() {
        // Only the current row opens its body. Other rows keep just their title and brief.
        if (step == view.current) {
            CurrentStepBody(
                step,
                view,
                onStepAction,
                onFailureFix,
                onAllowNotifications,
                onOpenPairingChannel,
                headsUpLowered,
                onOpenHeadsUp,
                onConfirmStep,
                onSubmit,
                onAppInfo,
                onSkipAccessibility,
                onRevisit,
                onDiagnostics,
                onConnectPort,
            )
        }
        // The spinner belongs to the Connect row during the Working phase, whether or not Connect
        // is the current step.
        val showWorking = step == SetupStep.Connect && view.phase == SetupPhase.Working
        if (showWorking) WorkingLine(scanning)
        // USB UI needs a command and appears only on the current row or the working Connect row.
        // When the command is null, nothing USB-related is drawn.
        if (usbCommand != null && (step == view.current || showWorking)) {
            // The fallback card wins. Without it, only the wireless debugging row offers the
            // ask-about-USB link, and tapping that link sets usbAsked in the screen.
            if (view.usbFallback)
                UsbStartCard(view.restart, usbCommand, onCopyUsbCommand)
            else if (step == SetupStep.WirelessDebugging)
                LinkText(PhoneSetupCopy.USB_ASK, "setup-usb-ask", onAskUsb)
        }
    }
}

// A step may be revisited only when revisiting is allowed, it is not the current step,
// it belongs to the revisitable set and it has already been done, skipped or failed.
private fun isRevisitable(allowSetupRevisit: Boolean, view: SetupView, step: SetupStep): Boolean =
    allowSetupRevisit &&
        step != view.current &&
        PhoneSetupFlow.REVISITABLE.contains(step) &&
        setOf(StepMark.Done, StepMark.Skipped, StepMark.Failed).contains(view.marks.getValue(step))

/**
 * A soft accent card with the heading and detail from usbCard(restart), the command in monospace,
 * and a tonal copy button.
 */
@Composable
private fun UsbStartCard(
    restart: HelperRestart,
    command: String,
    onCopy: () -> Unit,
) {
    val colors = MikaTheme.colors
    // usbCard returns a pair whose first half is the heading and second half is the detail line.
    val (heading, detail) = PhoneSetupCopy.usbCard(restart)
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(colors.accentSoft, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("setup-usb"),
    ) {
        Text(heading, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        Text(detail, color = colors.ink2, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
        Text(
            command,
            color = colors.ink,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 17.sp,
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .background(colors.fill, RoundedCornerShape(10.dp))
                .padding(10.dp)
                .testTag("setup-usb-command"),
        )
        // Tonal, not primary, so the copy action does not compete with the step's own primary
        // button.
        PillButton(PhoneSetupCopy.USB_COPY, primary = false, testTag = "setup-usb-copy", onClick = onCopy)
    }
}

// Draws one row of the phone setup checklist: its step badge, title, optional
// brief and any trailing content.
@Composable
private fun StepRow(
    step: SetupStep,
    mark: StepMark,
    hideBrief: Boolean,
    hideHairline: Boolean,
    onClick: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    // Copy for this step: its title, brief, done label, body and action.
    val s = PhoneSetupCopy.step(step)
    val colors = MikaTheme.colors
    // The row is clickable only when a callback is given, which for setup rows means the step is
    // revisitable.
    Box(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .testTag("setup-step-${step.name}"),
    ) {
        // The divider starts 58dp in: 16dp row padding, plus the 28dp badge, plus 14dp spacing.
        // This lines it up with the title text rather than the badge.
        if (!hideHairline) {
            Box(
                Modifier
                    .padding(start = 58.dp)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colors.hair),
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Badges count from one, so the first enum entry shows 1.
            StepBadge(step.ordinal + 1, mark)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = s.title,
                        modifier = Modifier.weight(1f),
                        color = if (mark == StepMark.Todo || mark == StepMark.Skipped) colors.ink3 else colors.ink,
                        fontWeight = if (mark == StepMark.Current || mark == StepMark.Failed) FontWeight.SemiBold else FontWeight.Medium,
                        style = MikaType.body,
                    )
                    // Done rows show the step's done label in the ok tone, and Skipped rows show
                    // the shared skipped label.
                    if (mark == StepMark.Done) RowValue(s.done, ValueTone.Ok)
                    if (mark == StepMark.Skipped) RowValue(PhoneSetupCopy.ACCESSIBILITY_SKIPPED)
                }
                if (!hideBrief) {
                    Text(
                        text = s.brief,
                        modifier = Modifier.padding(top = 2.dp),
                        color = if (mark == StepMark.Todo) colors.ink3 else colors.ink2,
                        style = MikaType.caption,
                    )
                }
                // The step content goes under the title and brief, inside the same column.
                content()
            }
        }
    }
}

// Badge that marks a setup step with its state, drawn as a coloured circle
// holding an icon or a number.

@Composable
private fun StepBadge(i: Int, mark: StepMark) {
    val c = MikaTheme.colors
    val bg = when (mark) {
        StepMark.Done -> c.ok
        StepMark.Current -> c.accent
        StepMark.Failed -> c.bad
        else -> c.greySoft
    }
    Box(Modifier.size(28.dp).background(bg, CircleShape), contentAlignment = Alignment.Center) {
        // Done and Failed show an icon instead of the number. The number uses a dim ink on the
        // grey badge and the on-accent color elsewhere.
        when (mark) {
            StepMark.Done -> Icon(MikaIcons.check, null, Modifier.size(15.dp), tint = c.onAccent)
            StepMark.Failed -> Icon(MikaIcons.exclaim, null, Modifier.size(15.dp), tint = c.onAccent)
            else -> Text(
                i.toString(), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                color = if (mark == StepMark.Todo || mark == StepMark.Skipped) c.ink3 else c.onAccent,
            )
        }
    }
}

/**
 * Draws the body of the current setup step: its copy, the failure and suspect notices,
 * the notification and port hints, and the action buttons.
 */
@Composable
private fun CurrentStepBody(
    step: SetupStep,
    view: SetupView,
    onAction: (SetupStep) -> Unit,
    onFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onOpenPairingChannel: () -> Unit,
    headsUpLowered: Boolean, // heads-up notifications are turned down for the app
    onOpenHeadsUp: () -> Unit,
    onConfirm: (SetupStep) -> Unit,
    onPair: (String, Int?) -> Unit,
    onAppInfo: () -> Unit,
    onSkipAccessibility: () -> Unit,
    onGoBack: (SetupStep?) -> Unit,
    onDiagnostics: (() -> Unit)?,
    onConnectPort: ((Int) -> Unit)?,
) {
    // The step's body copy always leads the current step's body, above any notices.
    val copy = PhoneSetupCopy.step(step)
    Text(
        text = copy.body,
        modifier = Modifier.padding(top = 2.dp),
        color = MikaTheme.colors.ink2,
        style = MikaType.caption,
    )

    // With a failure present, the step's own action button is hidden further down, and the fix
    // button becomes the main action.
    val failure = view.failure
    if (failure != null) {
        val failureCopy = PhoneSetupCopy.failure(failure.reason)
        Column(
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .background(MikaTheme.colors.badSoft, RoundedCornerShape(12.dp))
                .padding(12.dp),
        ) {
            Text(
                text = failureCopy.title,
                color = MikaTheme.colors.bad,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = failureCopy.body,
                modifier = Modifier.padding(top = 2.dp),
                color = MikaTheme.colors.ink2,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        // The USB command fix is already shown by the USB fallback.
        if (failure.fix != BuiltinShellFix.RunUsbCommand || !view.usbFallback) {
            // The condition above skips the fix button only for RunUsbCommand while the USB
            // fallback card is showing, because that card already offers the copy action.
            PillButton(PhoneSetupCopy.fixLabel(failure.fix), true, "setup-fix", { onFix(failure.fix) })
        }
        // The manual port field appears only when connecting failed on the Connect step and the
        // caller provides a connect callback.
        if (step == SetupStep.Connect && failure.reason == BuiltinShellFailure.ConnectFailed && onConnectPort != null) {
            ConnectPort(onConnectPort)
        }
        // The inline diagnostics link appears only in the Failed phase, even though failures can
        // show in other phases.
        if (view.phase == SetupPhase.Failed && onDiagnostics != null) {
            LinkText(PhoneSetupCopy.DIAGNOSTICS, "setup-diagnostics-failed", onDiagnostics)
        }
    }

    // The suspect notice points to an earlier step and offers to go back to it through the revisit
    // callback.
    val suspect = view.suspect
    if (suspect != null) {
        Text(
            text = PhoneSetupCopy.suspect(suspect),
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .background(MikaTheme.colors.warnSoft, RoundedCornerShape(12.dp))
                .padding(12.dp)
                .testTag("setup-suspect"),
            color = MikaTheme.colors.ink,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // Primary only when there is no failure, so at most one primary button competes within the
        // notices.
        PillButton(
            PhoneSetupCopy.goBackTo(suspect.step),
            view.failure == null,
            "setup-suspect-back",
            { onGoBack(suspect.step) },
        )
    }

    // Pairing can't go on until notifications are allowed, unless the code is read automatically.
    val notifyBlocked = step == SetupStep.PairingCode && view.needsNotifications && !view.autoRead
    // All notification and port hints belong to the pairing-code step only.
    if (step == SetupStep.PairingCode) {
        // The when is exhaustive over the notify issues, and null means there is nothing to warn
        // about.
        when (view.notifyIssue) {
            null -> {}
            PairingNotifyIssue.NotificationsOff -> {
                Text(
                    text = PhoneSetupCopy.NEED_NOTIFICATIONS,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MikaTheme.colors.warn,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                // This button is primary exactly when notifyBlocked is true, because the step's
                // action button then drops to tonal.
                PillButton(
                    PhoneSetupCopy.ALLOW_NOTIFICATIONS,
                    notifyBlocked,
                    "setup-notify-fix",
                    { onAllowNotifications() },
                )
            }
            PairingNotifyIssue.ChannelOff -> {
                Text(
                    text = PhoneSetupCopy.PAIRING_CHANNEL_OFF,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MikaTheme.colors.warn,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                // Turning the pairing channel on is styled like the notifications fix and shares
                // its test tag.
                PillButton(
                    PhoneSetupCopy.OPEN_PAIRING_CHANNEL,
                    notifyBlocked,
                    "setup-notify-fix",
                    { onOpenPairingChannel() },
                )
            }
            // A lowered pairing channel matters only when the code must be read from the
            // notification by hand, so the warning is hidden when the code is read automatically.
            PairingNotifyIssue.NotHeadsUp -> {
                if (!view.autoRead) {
                    Text(
                        text = PhoneSetupCopy.PAIRING_LOWERED,
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .fillMaxWidth()
                            .background(MikaTheme.colors.warnSoft, RoundedCornerShape(12.dp))
                            .padding(12.dp)
                            .testTag("setup-pairing-lowered"),
                        color = MikaTheme.colors.ink,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    // The button uses the heads-up label but opens the pairing channel settings.
                    PillButton(
                        PhoneSetupCopy.OPEN_HEADS_UP,
                        false,
                        "setup-pairing-lowered-open",
                        { onOpenPairingChannel() },
                    )
                }
            }
        }
        // The heads-up warning is suppressed while notifications are still needed, so it does not
        // stack on top of the notifications warning.
        if (headsUpLowered && !view.needsNotifications) {
            Column(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .background(MikaTheme.colors.warnSoft, RoundedCornerShape(12.dp))
                    .padding(12.dp)
                    .testTag("setup-heads-up"),
            ) {
                Text(
                    text = PhoneSetupCopy.HEADS_UP_LOWERED,
                    color = MikaTheme.colors.warn,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
            }
            PillButton(PhoneSetupCopy.OPEN_HEADS_UP, false, "setup-heads-up-open", { onOpenHeadsUp() })
        }
        // Exactly one of the two guidance panels shows: the auto-read confirmation or the
        // three-step manual guide.
        if (view.autoRead) {
            AutoReadHint()
        } else {
            NotifyGuide()
        }
        // The port-found line is hidden under auto-read, like the lowered warning above.
        if (view.portFound && !view.autoRead) {
            Text(
                text = PhoneSetupCopy.PORT_FOUND,
                modifier = Modifier.padding(top = 8.dp),
                color = MikaTheme.colors.ok,
                fontSize = 13.sp,
            )
        }
    }

    val isAccessibility = step == SetupStep.Accessibility
    if (isAccessibility) {
        // On the accessibility step, skipping is the primary button, and the step's own action is
        // always tonal there.
        PillButton(PhoneSetupCopy.ACCESSIBILITY_SKIP, true, "setup-skip-a11y", onSkipAccessibility)
    }
    // The action appears only when there is no failure and the step has one. It is primary unless
    // the step is accessibility or pairing is blocked on notifications. For example, on the
    // pairing-code step with notifications needed and no auto-read, it drops to tonal.
    if (view.failure == null && copy.action != null) {
        PillButton(copy.action, !isAccessibility && !notifyBlocked, "setup-action", { onAction(step) })
    }
    // The app info button is offered only on the accessibility step, and only when the flow asks
    // for it.
    if (isAccessibility && view.showAppInfo) {
        PillButton(PhoneSetupCopy.APP_INFO, false, "setup-app-info", onAppInfo)
    }
    // Confirmable steps get a manual next button that adds the step to the confirmed set and
    // closes any revisit.
    if (step in PhoneSetupFlow.CONFIRMABLE) {
        PillButton(PhoneSetupCopy.TURNED_ON_NEXT, false, "setup-confirm", { onConfirm(step) })
    }
    if (step == SetupStep.PairingCode) {
        // The port field is shown only while no port has been found. Once a port is known, only
        // the code is asked for.
        ManualCode(!view.portFound, onPair)
    }
    // While revisiting, a back link passes null, which clears the revisit in the screen.
    if (view.revisiting) {
        LinkText(PhoneSetupCopy.REVISIT_BACK, "setup-revisit-back", { onGoBack(null) })
    }
}

/**
 * A small accent-colored clickable text. The padding before the click area is outside it, and the
 * padding after is inside it.
 */
@Composable
internal fun LinkText(
    text: String,
    tag: String?,
    onClick: () -> Unit,
) {
    // The inner vertical padding enlarges the tap target without moving the text's top offset.
    Text(
        text = text,
        modifier = Modifier
            .padding(top = 6.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp)
            // The test tag is optional; without one the link stays untagged.
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        color = MikaTheme.colors.accent,
        fontSize = 13.sp,
    )
}

/**
 * A green confirmation panel telling the user the code will be read automatically, with a fallback
 * line below.
 */
@Composable
private fun AutoReadHint() {
    val colors = MikaTheme.colors
    Row(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(colors.okSoft, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("setup-pairing-hint"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = MikaIcons.check,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.ok,
        )
        Column {
            Text(
                text = PhoneSetupCopy.AUTO_READ_HINT,
                color = colors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Text(
                text = PhoneSetupCopy.AUTO_READ_FALLBACK,
                modifier = Modifier.padding(top = 4.dp),
                color = colors.ink2,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

// Notification guide section: a column of numbered steps, each with an icon and its text.
@Composable
private fun NotifyGuide() {
    // The panel draws one row per guide line, each with a numbered dot, an icon and the text.
    val colors = MikaTheme.colors
    Column(
        modifier =
            Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .background(colors.accentSoft, RoundedCornerShape(12.dp))
                .padding(12.dp)
                .testTag("setup-pairing-guide"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Icons come from a fixed list of three indexed by position, so NOTIFY_GUIDE may hold at
        // most three lines; a fourth would index past the list and throw.
        PhoneSetupCopy.NOTIFY_GUIDE.forEachIndexed { index, line ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    modifier = Modifier.size(22.dp).background(colors.accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Text("${index + 1}", color = colors.onAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                Icon(listOf(MikaIcons.phone, MikaIcons.bell, MikaIcons.key)[index], contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.accent)
                Text(line, modifier = Modifier.weight(1f), color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
            }
        }
    }
}

// Spinner with a status line; shows the port-scanning text while scanning.
@Composable
internal fun WorkingLine(scanning: Boolean) {
    // A small spinner beside the status text, tagged so tests can find the working state.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.padding(top = 8.dp)
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = MikaTheme.colors.accent
        )
        Text(
            text = if (scanning) PhoneSetupCopy.SCANNING_PORTS else PhoneSetupCopy.WORKING,
            fontSize = 13.5.sp,
            color = MikaTheme.colors.ink2,
            modifier = Modifier.testTag("setup-working")
        )
    }
}

/**
 * Every pill shares the same 10dp top gap and small size. primary picks the filled kind, otherwise
 * tonal, and the test tag is added only when one is given.
 */
@Composable
private fun PillButton(
    label: String,
    primary: Boolean,
    testTag: String? = null,
    onClick: () -> Unit,
) {
    MikaButton(
        onClick = onClick,
        text = label,
        modifier = Modifier
            .padding(top = 10.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        kind = if (primary) ButtonKind.Primary else ButtonKind.Tonal,
        size = ButtonSize.Small,
    )
}

/* ---- 手机助手组（设置页：改状态、改重配 / 解除） ---- */

@Composable
fun PhoneHelperSection(
    status: BuiltinShellStatus,
    onRepair: () -> Unit,
    onUnpair: () -> Unit,
    usbDebugging: Boolean = true,
) {
    // Plain remember, not saveable, so an open unpair confirmation does not survive recreation.
    var confirming by remember { mutableStateOf(false) }
    GroupCard {
        // Both halves of statusValue are used: the text and the tone it is drawn in.
        val (statusText, statusTone) = PhoneSetupCopy.statusValue(status)
        // The status row shows a chevron but takes no click of its own. Its subtitle also depends
        // on whether USB debugging is on.
        ListRow(
            icon = MikaIcons.phone,
            title = PhoneSetupCopy.ROW_TITLE,
            subtitle = PhoneSetupCopy.statusLine(status, usbDebugging),
            showChevron = true,
        ) {
            // Descendants are merged into one semantics node, so the status text is read and
            // tested as a single item under its tag.
            Box(Modifier.semantics(mergeDescendants = true) {}.testTag("phone-helper-status")) {
                RowValue(statusText, statusTone)
            }
        }
        // Repair is always enabled. Unpair below is enabled only when something is paired.
        ListRow(
            icon = MikaIcons.link,
            title = PhoneSetupCopy.REPAIR,
            subtitle = PhoneSetupCopy.REPAIR_SUBTITLE,
            onClick = onRepair
        )
        // Unpairing is disabled and greyed out when nothing is paired.
        ListRow(
            icon = MikaIcons.close,
            title = PhoneSetupCopy.UNPAIR,
            subtitle = PhoneSetupCopy.UNPAIR_SUBTITLE,
            tint = if (status == BuiltinShellStatus.NotPaired) MikaTheme.colors.ink3
            else MikaTheme.colors.bad,
            tone = if (status == BuiltinShellStatus.NotPaired) TileTone.Neutral
            else TileTone.Bad,
            onClick = if (status == BuiltinShellStatus.NotPaired) null else ({
                // Unpair does not act directly; it opens the confirmation dialog first.
                confirming = true
            })
        )
    }
    if (confirming) {
        // Confirm and cancel both close the dialog first, and only confirm calls onUnpair.
        MikaDialog(
            onDismissRequest = { confirming = false },
            title = { Text(PhoneSetupCopy.UNPAIR_TITLE) },
            text = { Text(PhoneSetupCopy.UNPAIR_BODY) },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    onUnpair()
                }) {
                    Text(PhoneSetupCopy.UNPAIR)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) {
                    Text(PhoneSetupCopy.CANCEL)
                }
            }
        )
    }
}

/**
 * Single-line card with the degraded-mode notice and a clickable action
 * that opens the phone setup screen.
 */
@Composable
fun PhoneSetupLine(onOpen: () -> Unit) {
    // The shared card shape is applied through cardSurface so this line matches other cards.
    val shape = MikaShapes.card
    // The notice takes the remaining width through weight, leaving the action text at its natural
    // size on the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .cardSurface(MikaTheme.colors, shape)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            PhoneSetupCopy.DEGRADED_LINE,
            color = MikaTheme.colors.ink2,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.weight(1f)
        )
        // Only the action text is clickable, and its inner padding enlarges the tap target.
        Text(
            PhoneSetupCopy.DEGRADED_ACTION,
            color = MikaTheme.colors.accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable(onClick = onOpen)
                .padding(4.dp)
                .testTag("phone-setup-open")
        )
    }
}

/**
 * Collapsible form for entering a pairing code by hand, with an optional port field.
 * Invalid input shows an inline error instead of calling [onPair].
 */
@Composable
private fun ManualCode(
    showPort: Boolean,
    onPair: (String, port: Int?) -> Unit,
) {
    // The open state and both fields are saveable, so they survive recreation. The error is plain
    // remembered state and is dropped then.
    var manualOpen by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }
    var errorText by remember { mutableStateOf<String?>(null) }
    // The toggle text flips the form open and closed, and the fields keep their contents while
    // closed.
    Text(
        PhoneSetupCopy.MANUAL_TOGGLE,
        modifier =
            Modifier
                .padding(top = 8.dp)
                .clickable { manualOpen = !manualOpen }
                .padding(vertical = 4.dp)
                .testTag("setup-manual"),
        color = MikaTheme.colors.accent,
        fontSize = 13.sp,
    )
    // Returning early leaves only the toggle on screen. The saved code and port stay in state for
    // the next opening.
    if (!manualOpen) return
    Text(
        PhoneSetupCopy.MANUAL_HINT,
        color = MikaTheme.colors.ink3,
        fontSize = 12.5.sp,
        lineHeight = 17.sp,
    )
    // Any edit clears the error, so a stale message never sits under new input. The
    // number-password keyboard hides the typed digits.
    OutlinedTextField(
        value = code,
        onValueChange = {
            code = it
            errorText = null
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .keepsKeyboard()
                .testTag("setup-code"),
        label = { Text(PhoneSetupCopy.MANUAL_LABEL) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
    // The port field is shown only when the caller asks for it, which happens when no port has
    // been found.
    if (showPort) {
        OutlinedTextField(
            value = port,
            onValueChange = {
                port = it
                errorText = null
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .keepsKeyboard()
                    .testTag("setup-port"),
            label = { Text(PhoneSetupCopy.MANUAL_PORT_LABEL) },
            supportingText = { Text(PhoneSetupCopy.MANUAL_PORT_HINT) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
    }
    // The error line appears only after a failed submit, and only until the next edit.
    errorText?.let {
        Text(
            it,
            modifier = Modifier.padding(top = 4.dp),
            color = MikaTheme.colors.bad,
            fontSize = 12.5.sp,
        )
    }
    PillButton(
        label = PhoneSetupCopy.SUBMIT,
        primary = true,
        testTag = "setup-submit",
    ) {
        // normalize yields null for a code it rejects, and the check below turns that into the
        // code error.
        val normalized = PairingCode.normalize(code)
        // A blank port is not an error; it means no port, and null is passed on. Only a non-blank
        // port that fails to parse is rejected.
        val parsedPort =
            if (showPort && port.isNotBlank()) PairingCode.port(port) else null
        // The code error is checked first. For example, an invalid code with port "abc" shows only
        // the code error.
        errorText =
            when {
                normalized == null -> PhoneSetupCopy.CODE_INVALID
                showPort && port.isNotBlank() && parsedPort == null -> {
                    PhoneSetupCopy.PORT_INVALID
                }
                else -> null
            }
        // The explicit null check lets normalized be passed as a non-null String. The port is
        // passed as parsed, or null.
        if (errorText == null && normalized != null) onPair(normalized, parsedPort)
    }
}

/**
 * Port-only field for the connect step. Input that [ConnectPortInput] rejects
 * marks the field invalid inline instead of submitting.
 */
@Composable
private fun ConnectPort(onConnect: (Int) -> Unit) {
    // The typed text is saveable, but the invalid flag is plain remembered state and clears on
    // recreation.
    var port by rememberSaveable { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    // The supporting text switches between the hint and the error, in matching colors, and isError
    // marks the field.
    OutlinedTextField(
        value = port,
        onValueChange = {
            port = it
            invalid = false
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .keepsKeyboard()
                .testTag("setup-connect-port"),
        label = { Text(PhoneSetupCopy.CONNECT_PORT_LABEL) },
        supportingText = {
            Text(
                if (invalid) PhoneSetupCopy.PORT_INVALID else PhoneSetupCopy.CONNECT_PORT_HINT,
                color =
                    if (invalid) {
                        MikaTheme.colors.bad
                    } else {
                        MikaTheme.colors.ink3
                    },
            )
        },
        isError = invalid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
    PillButton(
        label = PhoneSetupCopy.CONNECT_PORT_SUBMIT,
        primary = false,
        testTag = "setup-connect-port-submit",
    ) {
        // Submitting sets invalid from the parse result. For example, "80" connects on port 80,
        // while "0" marks the field invalid and sends nothing.
        val parsed = ConnectPortInput.parse(port)
        invalid = parsed == null
        // Only a port in 1..65535 reaches onConnect.
        if (parsed != null) onConnect(parsed)
    }
}

// Card exibido quando a configuracao do celular nao esta disponivel.
@Composable
internal fun PhoneSetupUnavailableCard(
    colors: MikaColors,
) = Column(
    modifier = Modifier
        .padding(16.dp)
        .testTag("setup-unavailable"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // Shown inside the Unavailable group card: a semibold headline, then the reason below it.
    Text(
        PhoneSetupCopy.UNAVAILABLE,
        color = colors.ink,
        fontWeight = FontWeight.SemiBold,
        style = MikaType.body,
    )
    Text(
        PhoneSetupCopy.UNAVAILABLE_REASON,
        modifier = Modifier.padding(top = 8.dp),
        color = colors.ink2,
        fontSize = 14.5.sp,
        lineHeight = 23.sp,
    )
}
