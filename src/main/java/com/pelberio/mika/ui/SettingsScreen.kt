/*
 * Settings screens for the app, driven by one composable router that keeps the current page in
 * saveable state and renders exactly one sub-screen per composition. SettingsScreen reads provider
 * configs, feature flags, sandbox, proxy and MCP state, then hands plain values and callbacks down
 * to the stateless SettingsContent and AdvancedSettingsContent pages. Every setting change follows
 * the same order: the callback first writes to its store, then updates a local state copy so the
 * page redraws without reading the store again. The problem dialog and the proxy dialog are drawn
 * after the page, so they appear on top of whichever page is shown.
 */
package com.pelberio.mika.ui

import android.app.ActivityManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.license.LicenseStore
import com.pelberio.mika.record.DetailedTraces
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.ProviderConnection
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.task.ParallelCapability
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.DrillRow
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置：首页总览与各子页之间的路由。
 */
@Composable
fun SettingsScreen(
  store: ProviderStore,
  status: SystemStatus,
  androidVersion: String,
  onFix: (Fix) -> Unit,
  onBack: () -> Unit,
  onAddModel: () -> Unit,
  onManageSkills: (() -> Unit)? = null,
  autonomous: Boolean = false,
  onSetAutonomous: (Boolean) -> Unit = {},
  updateVersion: String? = null,
  onOpenUpdate: () -> Unit = {},
  mcpToolControls: McpServerStore? = null,
) {
  val context = LocalContext.current
  val configs by store.configs.collectAsState()
  val roles by store.roles.collectAsState()
  // Recomputed only when the configs or role lists emit; supplies the model name and grounding
  // flag for the developer page, and is null when no vision config resolves.
  val config = remember(configs, roles) { store.configFor(ModelRole.Vision) }
  // Saveable, so the open sub-page survives configuration changes and process recreation; every
  // navigation in this function is just an assignment to it.
  var page by rememberSaveable { mutableStateOf(SettingsPage.Home) }
  // Non-null means the explanation dialog at the bottom is shown; setting it back to null closes
  // it.
  var problem by remember { mutableStateOf<Problem?>(null) }
  // 有直达修复的问题直接修，否则弹出说明。
  val onProblem: (Problem) -> Unit = remember {
    { p ->
      val fix = StatusCopy.directFix(p)
      // Problems with a direct fix skip the dialog entirely; AddModel is still routed to the model
      // page through settingsFix.
      if (fix != null) {
        settingsFix(onAddModel, onFix, fix)
      } else {
        problem = p
      }
    }
  }
  // Flags are read once on first composition; each local copy below stays in sync only because
  // every setter callback updates both the flag and the copy.
  val flags = remember { FeatureFlags.get(context) }
  // Held as an int state so the parallel limit below is recomputed from the new maximum as soon as
  // the slider callback writes it.
  val parallelMax = remember { mutableIntStateOf(flags.parallelMax()) }
  var keepScreenOn by remember { mutableStateOf(flags.keepScreenOn()) }
  var muteTarget by remember { mutableStateOf(flags.muteTarget()) }
  var operatingPace by remember { mutableStateOf(flags.operatingPace()) }
  var taskStepLimit by remember { mutableStateOf(flags.taskStepLimit()) }
  var selfConfig by remember { mutableStateOf(flags.selfConfig()) }
  var capsuleMode by remember { mutableStateOf(flags.capsuleMode()) }
  val language = remember { AppLanguage.current(context) }
  val mikaApp = context.applicationContext as MikaApp
  val parallelLimit by mikaApp.taskState.parallelLimit.collectAsState()
  var speedFlags by remember { mutableStateOf(flags.speedFlags()) }
  val scope = rememberCoroutineScope()
  val sandboxState = remember { SandboxState.get(context) }
  val sandboxStatus by sandboxState.status.collectAsState()
  val netProxyStore = remember { NetProxyStore.get(context) }
  // Starts as null so the effect below knows the stored proxy has not been loaded yet.
  var proxy by remember { mutableStateOf<String?>(null) }
  var browserProxy by remember { mutableStateOf<WebProxy.Mode?>(null) } // 内置浏览器代理模式
  var showProxyDialog by remember { mutableStateOf(false) }
  // Keyed on proxy, so the effect runs twice at start: first with null, when it loads the stored
  // proxy; then, once that value lands, only to reread the browser mode. A save in the dialog
  // changes proxy and reruns it the same way. If the store returns null, proxy stays null and the
  // proxy note stays empty.
  LaunchedEffect(proxy) {
    if (proxy == null) proxy = withContext(Dispatchers.IO) { netProxyStore.proxy() }
    browserProxy = withContext(Dispatchers.IO) { WebProxy.mode() }
  }
  val mcp = remember { (context.applicationContext as MikaApp).mcp }
  val mcpEnabled by mcp.settings.enabled.collectAsState()
  val usbEnabled by mcp.usb.enabled.collectAsState()
  // Always a non-null Boolean, so from this screen the computer-access row and the connections
  // group on the advanced page are always shown.
  val anyComputerAccess = mcpEnabled || usbEnabled
  // Null when the parallel-tasks speed flag is off, so the during-work page gets no parallel
  // setting. Otherwise the limit is worked out on every recomposition from the SDK level, the
  // low-RAM flag, the chosen maximum and whether the task state last reported a second-display
  // failure.
  val parallelSetting = if (!speedFlags.parallelTasks) null else ParallelSetting(
    max = parallelMax.intValue,
    limit = ParallelCapability.detect(
      sdkInt = status.sdkInt,
      isLowRamDevice = context.getSystemService(ActivityManager::class.java).isLowRamDevice,
      parallelMax = parallelMax.intValue,
      secondDisplayFailed = parallelLimit.reason == ParallelCapability.SECOND_DISPLAY_FAILED,
    ),
  )
  // When false, the developer and run-stats pages can't be reached and the advanced page hides
  // their row.
  val detailedTraces = DetailedTraces.supportedBuild
  // 子页返回上一级页面。
  if (page != SettingsPage.Home) {
    // Registered only off the home page. Back goes one level up: run stats to developer,
    // self-check to recovery, the advanced sub-pages to advanced, and everything else, advanced
    // included, to home.
    BackHandler {
      page = when (page) {
        SettingsPage.RunStats -> SettingsPage.Developer
        SettingsPage.SelfCheck -> SettingsPage.Recovery
        SettingsPage.Sandbox, SettingsPage.Recovery, SettingsPage.ComputerAccess,
        SettingsPage.McpServers, SettingsPage.Developer -> SettingsPage.Advanced
        else -> SettingsPage.Home
      }
    }
  }

  // 不支持的构建上，开发者页与运行统计回落到首页。
  val shownPage = if (!detailedTraces && (page == SettingsPage.Developer || page == SettingsPage.RunStats)) {
    // Only the rendered page falls back; page itself keeps its value, so the back handler above
    // stays active.
    SettingsPage.Home
  } else {
    page
  }

  // Each branch wires its onBack to the same parent the back handler chooses, so the on-screen
  // back and the system back agree.
  when (shownPage) {
    SettingsPage.RunStats -> RunStatsScreen(
      store = remember { RunStore(context).metrics },
      onBack = { page = SettingsPage.Developer },
    )
    SettingsPage.SelfCheck -> SelfCheckScreen(
      status = status,
      onBack = { page = SettingsPage.Recovery },
    )
    SettingsPage.Sandbox -> SandboxScreen(onBack = { page = SettingsPage.Advanced })
    SettingsPage.Recovery -> RecoveryScreen(
      onBack = { page = SettingsPage.Advanced },
      onOpenSelfCheck = { page = SettingsPage.SelfCheck },
    )
    SettingsPage.ComputerAccess -> McpScreen(
      runtime = mcp,
      onBack = { page = SettingsPage.Advanced },
    )
    // With no mcpToolControls this page renders nothing. The Advanced row that leads here is hidden
    // in that case, because its count is null.
    SettingsPage.McpServers -> mcpToolControls?.let {
      McpServersScreen(store = it, onBack = { page = SettingsPage.Advanced })
    }
    // A toggle saves the speed flags before updating the local copy; the grounding change runs in
    // a coroutine because the store setter suspends.
    SettingsPage.Developer -> DeveloperOptionsScreen(
      speed = speedFlags,
      onSpeed = { v -> flags.setSpeed(v); speedFlags = v },
      onBack = { page = SettingsPage.Advanced },
      grounding = config?.let { GroundingSetting(it.model, it.capabilities.groundingVerified) },
      onGrounding = { on -> scope.launch { store.setVisionGroundingVerified(on) } },
      onOpenRunStats = { page = SettingsPage.RunStats },
    )
    SettingsPage.Home -> {
      // The main model is looked up by the id stored for the main role. It is null when no main
      // role is set or that id is missing from configs, and the home page then treats the model as
      // not configured.
      val mainConfig = roles.main?.let { id -> configs.firstOrNull { it.id == id } }
      val mainName = mainConfig?.let { ProviderConnection.displayName(it) }
      SettingsContent(
        status = status,
        androidRelease = androidVersion,
        mainModel = mainName,
        onBack = onBack,
        onProblem = onProblem,
        onOpenModels = onAddModel,
        onOpenPhoneOps = { page = SettingsPage.PhoneOps },
        onOpenAppAccess = { page = SettingsPage.AppAccess },
        onOpenDuringWork = { page = SettingsPage.DuringWork },
        capsuleMode = capsuleMode,
        onOpenCapsule = { page = SettingsPage.Capsule },
        onOpenNotifications = { page = SettingsPage.Notifications },
        language = language,
        onOpenLanguage = { page = SettingsPage.Language },
        onOpenMemory = onManageSkills,
        onOpenAdvanced = { page = SettingsPage.Advanced },
        onOpenLicense = { page = SettingsPage.License },
        versionName = "1.0.0",
        updateVersion = updateVersion,
        onOpenAbout = onOpenUpdate,
      )
    }
    // The proxy note is built only when a proxy is known, and it includes the browser proxy mode
    // read by the effect above; the recovery entry is offered only from Android 12 (API 31).
    SettingsPage.Advanced -> AdvancedSettingsContent(
      onBack = { page = SettingsPage.Home },
      proxy = proxy,
      proxyNote = proxy?.let { NetProxyCopy.subtitle(it, browserProxy) },
      sandbox = sandboxStatus,
      onOpenSandbox = { page = SettingsPage.Sandbox },
      onOpenProxy = { showProxyDialog = true },
      onOpenRecovery = { page = SettingsPage.Recovery },
      computerAccess = anyComputerAccess,
      onOpenComputerAccess = { page = SettingsPage.ComputerAccess },
      mcpServersCount = mcpToolControls?.servers?.value?.size,
      onOpenMcpServers = { page = SettingsPage.McpServers },
      showRecovery = status.sdkInt >= Build.VERSION_CODES.S,
      showDeveloper = detailedTraces,
      onOpenDeveloper = { page = SettingsPage.Developer },
    )
    SettingsPage.AppAccess -> AppAccessScreen(onBack = { page = SettingsPage.Home })
    SettingsPage.PhoneOps -> PhoneOpsScreen(
      status = status,
      androidRelease = androidVersion,
      onProblem = onProblem,
      onRepair = { onFix(Fix.RepairPhoneHelper) },
      onUnpair = { onFix(Fix.UnpairPhoneHelper) },
      onBack = { page = SettingsPage.Home },
    )
    SettingsPage.Notifications -> NotificationsScreen(
      status = status,
      onFix = { f -> settingsFix(onAddModel, onFix, f) },
      onBack = { page = SettingsPage.Home },
    )
    // The autonomous switch is forwarded unchanged to the caller; every other control writes its
    // feature flag first and then its local copy.
    SettingsPage.DuringWork -> DuringWorkScreen(
      keepScreenOn = keepScreenOn,
      onKeepScreenOn = { on -> flags.setKeepScreenOn(on); keepScreenOn = on },
      muteTarget = muteTarget,
      onMuteTarget = { on -> flags.setMuteTarget(on); muteTarget = on },
      parallel = parallelSetting,
      onParallelMax = { v -> flags.setParallelMax(v)
        parallelMax.intValue = v },
      onBack = { page = SettingsPage.Home },
      autonomous = autonomous,
      onAutonomous = onSetAutonomous,
      selfConfig = selfConfig,
      onSelfConfig = { on -> flags.setSelfConfig(on); selfConfig = on },
      pace = operatingPace,
      onOperatingPace = { v -> flags.setOperatingPace(v); operatingPace = v },
      stepLimit = taskStepLimit,
      onStepLimit = { v -> flags.setTaskStepLimit(v); taskStepLimit = v },
    )
    // The language shown here is the value remembered on first composition, so this callback
    // updates the stored language but not that copy.
    SettingsPage.Language -> LanguageScreen(
      language = language,
      onLanguage = { AppLanguage.set(context, it) },
      onBack = { page = SettingsPage.Home },
    )
    // The capsule mode copy is also read by the home page row, so a change here shows there on
    // return.
    SettingsPage.Capsule -> CapsuleScreen(
      mode = capsuleMode,
      onMode = { v -> flags.setCapsuleMode(v); capsuleMode = v },
      onBack = { page = SettingsPage.Home },
    )
    SettingsPage.License -> LicenseScreen(onBack = { page = SettingsPage.Home })
  }

  // The dialog is drawn after the current page so it sits on top; an unset proxy opens as empty
  // text.
  if (showProxyDialog) {
    NetProxyDialog(
      initial = proxy ?: "",
      onDismiss = { showProxyDialog = false },
      onSave = { value ->
        scope.launch {
          // The save runs in the screen scope and the dialog stays open until it finishes, so a
          // failing save leaves it open.
          netProxyStore.save(value)
          // Changing proxy restarts the load effect, which then rereads the browser proxy mode for
          // the subtitle.
          proxy = value
          showProxyDialog = false
        }
      },
    )
  }
  // Built from the explanation copy for the pending problem. A fix button appears only when the
  // copy has both an action label and a fix; every button clears the problem before doing anything
  // else.
  problem?.let { p ->
    val copy = StatusCopy.explain(p, androidVersion)
    MikaDialog(
      onDismissRequest = { problem = null },
      title = { Text(copy.title) },
      text = { Text(copy.body) },
      confirmButton = {
        if (copy.action != null && copy.fix != null) {
          // Clearing the problem first closes the dialog even if the fix opens another page.
          TextButton(onClick = { problem = null; settingsFix(onAddModel, onFix, copy.fix) }) { Text(copy.action) }
        } else {
          TextButton(onClick = { problem = null }) { Text("好") }
        }
      },
      dismissButton = if (copy.fix != null) {
        { TextButton(onClick = { problem = null }) { Text("取消") } }
      } else null,
    )
  }
}

/** AddModel 打开模型页，其余交给 onFix。 */
private fun settingsFix(onOpenModels: () -> Unit, onFix: (Fix) -> Unit, fix: Fix) {
  // The only case handled locally: adding a model opens the model page, and every other fix is
  // passed to the caller.
  if (fix == Fix.AddModel) onOpenModels() else onFix(fix)
}

/**
 * 设置首页：状态摘要与各分组入口。
 */
@Composable
fun SettingsContent(
  status: SystemStatus,
  androidRelease: String,
  mainModel: String?,
  onBack: () -> Unit,
  onProblem: (Problem) -> Unit,
  onOpenModels: () -> Unit,
  onOpenPhoneOps: () -> Unit = {},
  onOpenAppAccess: () -> Unit = {},
  onOpenDuringWork: () -> Unit = {},
  capsuleMode: CapsuleMode = CapsuleMode.DEFAULT,
  onOpenCapsule: () -> Unit = {},
  onOpenNotifications: () -> Unit = {},
  language: AppLanguage = AppLanguage.System,
  onOpenLanguage: () -> Unit = {},
  onOpenMemory: (() -> Unit)? = null,
  onOpenAdvanced: () -> Unit = {},
  onOpenLicense: () -> Unit = {},
  versionName: String = "",
  updateVersion: String? = null,
  onOpenAbout: () -> Unit = {},
) {
  // The model check uses only whether a main model name resolved, not which model it is.
  val check = Prerequisites.check(status, mainModel != null)
  val context = LocalContext.current
  val licenseStore = remember { LicenseStore.get(context) }
  // Kept as State and passed on unread, so only the license row reads it and recomposes when the
  // license status changes.
  val licenseStatus = licenseStore.status.collectAsState()
  PageScaffold(title = stringResource(R.string.settings_title), onBack = onBack) {
    // Shows at most one problem and routes its button back through the router's onProblem.
    StatusSummary(check, onProblem)
    GroupLabel(stringResource(R.string.settings_basic))
    GroupCard {
      DrillRow(
        title = stringResource(R.string.settings_row_models),
        value = mainModel,
        onClick = onOpenModels,
      )
      DrillRow(
        title = stringResource(R.string.settings_row_phone_ops),
        value = null,
        trailing = { PhoneOpsPill(status) },
        onClick = onOpenPhoneOps,
      )
      DrillRow(
        title = stringResource(R.string.settings_row_during_work),
        value = null,
        onClick = onOpenDuringWork,
      )
      DrillRow(
        title = stringResource(R.string.settings_row_capsule),
        value = CapsuleSettingsCopy.label(capsuleMode),
        onClick = onOpenCapsule,
      )
      DrillRow(
        title = stringResource(R.string.settings_row_notifications),
        value = null,
        onClick = onOpenNotifications,
      )
      DrillRow(
        title = stringResource(R.string.settings_row_language),
        value = languageLabel(language),
        onClick = onOpenLanguage,
      )
    }
    GroupLabel(stringResource(R.string.license_title))
    GroupCard { SettingsLicenseRow(onOpenLicense, licenseStatus) }
    GroupLabel(stringResource(R.string.settings_privacy))
    GroupCard {
      // The memory row exists only when the caller supplied a handler for it.
      if (onOpenMemory != null) {
        DrillRow(
          title = stringResource(R.string.settings_row_memory),
          value = null,
          onClick = onOpenMemory,
        )
      }
      DrillRow(
        title = stringResource(R.string.settings_row_app_access),
        value = null,
        onClick = onOpenAppAccess,
      )
    }
    GroupLabel(stringResource(R.string.settings_other))
    GroupCard {
      DrillRow(
        title = stringResource(R.string.settings_advanced),
        value = null,
        onClick = onOpenAdvanced,
      )
    }
    GroupCard {
      // Shows the pending update version when there is one, otherwise the installed version name.
      DrillRow(
        title = stringResource(R.string.settings_row_about),
        value = updateVersion ?: versionName,
        onClick = onOpenAbout,
      )
    }
  }
}

/**
 * 高级设置：连接、维护与开发者入口；各分组按需显示。
 */
@Composable
fun AdvancedSettingsContent(
  onBack: () -> Unit,
  proxy: String? = null,
  proxyNote: String? = null,
  onOpenProxy: () -> Unit = {},
  sandbox: SandboxStatus? = null,
  onOpenSandbox: () -> Unit = {},
  showRecovery: Boolean = true,
  onOpenRecovery: () -> Unit = {},
  computerAccess: Boolean? = null,
  onOpenComputerAccess: () -> Unit = {},
  mcpServersCount: Int? = null,
  onOpenMcpServers: () -> Unit = {},
  showDeveloper: Boolean = false,
  onOpenDeveloper: () -> Unit = {},
) {
  // Each group is shown only when its inputs say so, so the page can be nearly empty when every
  // input is null or false.
  PageScaffold(title = stringResource(R.string.settings_advanced), onBack = onBack) {
    // 不支持沙盒时不显示沙盒行。
    val shownSandbox = sandbox?.takeIf { it !is SandboxStatus.Unsupported }
    // The group appears if any of the four connection inputs is non-null. The proxy row inside is
    // then always drawn, even with no proxy, in which case it just has no value.
    if (proxy != null || shownSandbox != null || computerAccess != null || mcpServersCount != null) {
      GroupLabel(stringResource(R.string.settings_connections))
      GroupCard {
        DrillRow(
          title = stringResource(R.string.settings_row_proxy),
          value = proxyNote,
          onClick = onOpenProxy,
        )
        // A sandbox that reports Unsupported was mapped to null just above, so its row is hidden.
        if (shownSandbox != null) {
          DrillRow(
            title = stringResource(R.string.settings_row_sandbox),
            value = sandboxValue(shownSandbox),
            onClick = onOpenSandbox,
          )
        }
        if (computerAccess != null) {
          DrillRow(
            title = stringResource(R.string.settings_row_as_server),
            value = null,
            onClick = onOpenComputerAccess,
          )
        }
        // Null means the caller gave no server store; a store with no servers still shows the row
        // with the value 0.
        if (mcpServersCount != null) {
          DrillRow(
            title = stringResource(R.string.settings_row_use_server),
            value = mcpServersCount.toString(),
            onClick = onOpenMcpServers,
          )
        }
      }
    }

    // The caller hides this below Android 12.
    if (showRecovery) {
    GroupLabel(stringResource(R.string.settings_maintenance))
    GroupCard {
      DrillRow(
        title = stringResource(R.string.settings_row_health),
        value = null,
        onClick = onOpenRecovery,
      )
    }
    }

    // Tied to the detailed-traces build check in SettingsScreen.
    if (showDeveloper) {
      GroupLabel(stringResource(R.string.settings_developer_group))
      GroupCard {
        DrillRow(
          title = stringResource(R.string.settings_row_developer),
          value = null,
          onClick = onOpenDeveloper,
        )
      }
    }
  }
}

/**
 * 手机操作的状态标签：不支持 / 可用 / 需处理。
 */
@Composable
internal fun PhoneOpsPill(status: SystemStatus) {
  // Checks run in order, so an old SDK wins before any state is looked at.
  when {
    // Below API 31 the pill always reads unsupported, whatever the shell or accessibility state.
    status.sdkInt < Build.VERSION_CODES.S -> StatusPill(stringResource(R.string.pill_unsupported), PillTone.Neutral)
    // Both conditions are needed: for example, a running built-in shell with accessibility off
    // falls through to needs-attention.
    status.builtinShell == BuiltinShellStatus.Running && status.accessibility == AccessibilityState.On ->
      StatusPill(stringResource(R.string.pill_available), PillTone.Ok)
    else -> StatusPill(stringResource(R.string.pill_needs_attention), PillTone.Warn)
  }
}

/** 沙盒状态 → 显示文字。 */
internal fun sandboxValue(s: SandboxStatus): String = when (s) {
  is SandboxStatus.Ready -> tr(R.string.sandbox_ready)
  is SandboxStatus.Installing -> tr(R.string.sandbox_preparing)
  is SandboxStatus.Broken -> tr(R.string.pill_needs_attention)
  else -> tr(R.string.sandbox_not_prepared)
}

/** 首页顶部状态卡：显示第一个问题（忽略 FocusMayLeak），没有问题则显示全部就绪。 */
@Composable
private fun StatusSummary(check: Prerequisites.Check, onProblem: (Problem) -> Unit) {
  // Problems are taken in the order the check lists them, skipping FocusMayLeak; for example, a
  // list of FocusMayLeak then a second problem shows that second problem.
  val problem = check.problems.firstOrNull { it != Problem.FocusMayLeak }
  // With no other problem the card reads all ready, even if FocusMayLeak is listed.
  if (problem == null) {
    StateCard(
      icon = MikaIcons.check,
      title = stringResource(R.string.all_ready),
      detail = stringResource(R.string.settings_all_ready_detail),
      tone = TileTone.Ok,
      modifier = Modifier.testTag("settings-status"),
    )
  } else {
    // Banner text and link label come from the problem itself; tapping the link hands the problem
    // to the router's onProblem.
    val copy = StatusCopy.banner(problem)
    // A problem also listed among the blockers gets the bad tone; any other problem gets the
    // warning tone.
    StateCard(
      icon = MikaIcons.exclaim,
      title = copy.title,
      detail = copy.detail,
      tone = if (check.blockers.contains(problem)) TileTone.Bad else TileTone.Warn,
      modifier = Modifier.testTag("settings-status"),
      action = { MikaButton(copy.link, { onProblem(problem) }, kind = ButtonKind.Tonal, size = ButtonSize.Small) },
    )
  }
}
