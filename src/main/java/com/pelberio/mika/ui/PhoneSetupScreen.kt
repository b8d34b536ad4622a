package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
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
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pelberio.mika.about.Diagnostics
import com.pelberio.mika.about.DiagnosticsCollector
import com.pelberio.mika.about.setupInputs
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.PairingNotifyIssue
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.settings.SystemStatus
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
  repairRequested: Boolean,
  onFix: (Fix) -> Unit,
  compact: Boolean = false,
  onClose: () -> Unit,
) {
  val context = LocalContext.current
  // 配对协调器与发现 / 扫描端口状态流。
  val services = remember { PhoneServices.of(context) }
  val pairing = services.pairing
  val discovery by services.shellControl.pairingDiscovery.collectAsState()
  val scanningPorts by services.shellManager.scanningPorts.collectAsState()
  status.builtinShell
  // 外部请求修复时，只启动一次重配对。
  var repairStarted by rememberSaveable { mutableStateOf(false) }
  // This runs during composition. The flag is set before the call so a recomposition cannot start
  // a second repair, and the saved flag also holds across configuration changes.
  if (repairRequested && !repairStarted) {
    repairStarted = true
    pairing.startRepair()
  }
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

  val inputs =
    setupInputs(
      status, discovery, repairing = repairView, accessibilitySkipped = accessibilitySkipped,
      seenSteps = seenSteps, revisit = revisit, stalledMs = stalledMs, usbAsked = usbAsked,
    )
  val view = PhoneSetupFlow.view(inputs)

  /** 滞留计时：滞留点一变即清零，没有滞留点则不计；之后每秒更新一次，到 45s 停。 */
  val stallPoint = PhoneSetupFlow.stallPoint(view)
  LaunchedEffect(stallPoint) {
    // Changing the key cancels the previous loop, so a new stall point always starts from zero.
    stalledMs = 0
    if (stallPoint == null) return@LaunchedEffect
    val since = SystemClock.elapsedRealtime()
    // The elapsed time comes from the clock rather than from counting ticks, so late delays do not
    // accumulate. The loop ends on the first sample at or past 45 000, which may be a little over,
    // such as 45 012.
    while (stalledMs < 45_000L) {
      delay(1_000)
      stalledMs = SystemClock.elapsedRealtime() - since
    }
  }
  // 流程给出 USB 备选时记下已提示过。
  LaunchedEffect(view.usbFallback) {
    // Nothing on this screen resets this flag, so it stays true once set.
    if (view.usbFallback) usbAsked = true
  }

  // 「再看一遍」的步骤：先看到未开启、之后检测到已开启，就退出再看。
  val revisitStep = revisit
  val revisitDetected = revisitStep?.let { PhoneSetupFlow.detected(it, inputs) }
  // This is keyed on revisit, so every revisited step must first be seen off before a later on can
  // close it. A step that is already on when reopened stays open.
  var revisitSawOff by rememberSaveable(revisit) { mutableStateOf(false) }
  LaunchedEffect(revisit, revisitDetected) {
    if (revisitDetected == false) revisitSawOff = true
    else if (revisitDetected == true && revisitSawOff) revisit = null
  }
  // 流程进入工作中或成功时退出再看。
  LaunchedEffect(view.phase) { if (view.phase == SetupPhase.Working || view.phase == SetupPhase.Success) revisit = null }
  // 当前步是配对码时开始接收配对码。
  LaunchedEffect(view.current) {
    if (view.current == SetupStep.PairingCode) {
      pairing.begin()
    }
  }
  // 切到后台（onStop）时，若仍在配对码步则再次开始接收。
  LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
    // This covers leaving the app, for example to open the system pairing screen, while the
    // pairing-code step is current.
    if (view.current == SetupStep.PairingCode) pairing.begin()
  }
  // 走到配对码步即视为跳过无障碍。
  LaunchedEffect(view.current) {
    // Nothing on this screen clears the flag, so once set it holds for the rest of the session.
    if (view.current == SetupStep.PairingCode) accessibilitySkipped = true
  }
  // 通知关着时只自动请示一次放行。
  val notificationsOff = view.notifyIssue == PairingNotifyIssue.NotificationsOff
  LaunchedEffect(notificationsOff) {
    if (notificationsOff && !askedNotifications) {
      // The flag is set first, so the request fires at most once even if notifications switch off
      // again later.
      askedNotifications = true
      onFix(Fix.AllowNotifications)
    }
  }
  // 成功后清掉待处理的配置提示。
  LaunchedEffect(view.phase) { if (view.phase == SetupPhase.Success) services.setupPrompt.clear() }
  // 刷新 USB 脚本并取其命令。
  LaunchedEffect(Unit) { services.shellManager.usbScript.refresh() }
  val usbCommand = remember { services.shellManager.usbScript.command() }
  val onCopyUsb = remember(context, usbCommand) {
    {
      context.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText(PhoneSetupCopy.USB_TITLE, usbCommand))
      Toast.makeText(context, PhoneSetupCopy.USB_COPIED, Toast.LENGTH_SHORT).show()
    }
  }
  // 退出：引导或失败相位只结束配对会话，其余取消修复；然后关闭。
  val onCancel = {
    if (view.phase == SetupPhase.Guide || view.phase == SetupPhase.Failed) pairing.end() else pairing.cancelRepair()
    onClose()
  }
  BackHandler(onBack = onCancel)
  // 通知已放行，但有提醒或结果频道被调低。
  val notificationsAllowed = status.notificationsAllowed && (status.attentionLowered || status.resultLowered)
  val scanning = scanningPorts
  PhoneSetupContent(
    view = view,
    onStep = { given ->
      when (given) {
        SetupStep.PairingCode -> pairing.begin()
        SetupStep.AppInfo -> onFix(Fix.OpenAppInfo)
        SetupStep.BgFreeze -> onFix(Fix.OpenBgSettings)
        else -> onFix(Fix.OpenPairingChannel)
      }
    },
    onBuiltinFix = { given ->
      when (given) {
        BuiltinShellFix.WaitPairing, BuiltinShellFix.CheckAuth -> pairing.startRepair()
        BuiltinShellFix.ConnectShizuku -> onFix(Fix.ConnectShizuku)
        BuiltinShellFix.UsbCommand -> onCopyUsb()
        BuiltinShellFix.Retry -> onFix(Fix.RestartBuiltin)
      }
    },
    onAllowNotifications = { onFix(Fix.AllowNotifications) },
    onSeen = { step ->
      seenSteps = seenSteps + step
      revisit = null
    },
    onSubmit = { code, port -> pairing.submit(code, port) },
    onBack = onCancel,
    notificationsAllowed = notificationsAllowed,
    onFixChannels = { onFix(if (status.notificationsAllowed) Fix.OpenAppInfo else Fix.AllowNotifications) },
    onOpenAppInfo = { onFix(Fix.OpenAppInfo) },
    onRetry = { accessibilitySkipped = true; revisit = null },
    onStepChanged = { revisit = it },
    compact = compact,
    onOpenPairing = { onFix(Fix.OpenPairingChannel) },
    onDismissAttention = { showDiagnostics = true },
    scanningPorts = scanning,
    onPortSelected = { port -> services.pairing.scope.launch { runCatching { services.shellControl.selectPairingPort(port) } } },
    usbCommand = usbCommand,
    onUsbAsked = { usbAsked = true },
    onCopyUsb = onCopyUsb,
  )
  if (showDiagnostics) {
    DiagnosticsSheet(
      render = { Diagnostics.render(DiagnosticsCollector.collect(context, status, inputs)) },
      onDismiss = { showDiagnostics = false },
    )
  }
}
