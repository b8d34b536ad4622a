package com.pelberio.mika.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleStartEffect

import com.pelberio.mika.MikaApp
import com.pelberio.mika.about.Diagnostics
import com.pelberio.mika.about.DiagnosticsCollector
import com.pelberio.mika.about.MikaLinks
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.web.WebHandover
import com.pelberio.mika.cap.web.WebSites
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.replay.FileRouteStore
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatusMonitor
import com.pelberio.mika.ui.theme.MikaTheme

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Opens [url] in a browser, or tells the user when no browser is installed. */
fun openInBrowser(context: Context, url: String) {
    try {
        // CATEGORY_BROWSABLE limits the match to activities that accept being opened from a link.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
                // Android starts an activity from a context that is no activity (a sign-in's) only in a task of its own.
                .apply { if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
        )
    } catch (_: ActivityNotFoundException) {
        // Shown instead of crashing when no activity can handle the link.
        Toast.makeText(context, AboutCopy.NO_BROWSER, Toast.LENGTH_SHORT).show()
    }
}

/** Tries [candidates] in order and stops at the first one that [start]s; false when none does. */
fun <T> firstThatStarts(candidates: List<T>, start: (T) -> Boolean): Boolean =
    candidates.any(start)

@Composable
internal fun MikaRoot(
    store: ProviderStore,
    monitor: SystemStatusMonitor,
    onFix: (Fix) -> Unit,
    requestedConversation: String?,
    onConversationOpened: () -> Unit,
) {
    val nav = rememberNavStack()
    // Whether the phone setup screen opens in repair mode; saved across configuration changes.
    val setupRepair = rememberSaveable { mutableStateOf(false) }
    // The current onboarding step, or null once onboarding is over.
    val onboardingStep = rememberSaveable { mutableStateOf<OnboardingStep?>(null) }
    // Model and phone setup fixes navigate in-app; every other fix goes to the caller.
    val fixHandler: (Fix) -> Unit = remember(nav, setupRepair, onFix) {
        { fix ->
            when (fix) {
                Fix.AddModel -> nav.push(Route.Models)
                Fix.OpenPhoneSetup, Fix.RepairPhoneHelper -> {
                    // Only the repair fix turns repair mode on. A plain setup fix clears a flag
                    // left over from an earlier repair.
                    setupRepair.value = fix == Fix.RepairPhoneHelper
                    nav.push(Route.PhoneSetup)
                }
                else -> onFix(fix)
            }
        }
    }
    // The run being viewed on the timeline, set when it is opened and read by the route below.
    val openRunId = rememberSaveable { mutableStateOf<String?>(null) }
    // What the Source route shows: a stored run, or legacy text.
    val viewerRunId = rememberSaveable { mutableStateOf<String?>(null) }
    val viewerLegacyText = rememberSaveable { mutableStateOf<String?>(null) }
    val status by monitor.status.collectAsState()
    val table by store.roles.collectAsState()
    // Ready depends on the system status and on whether a main model is set in the role table.
    val ready = Prerequisites.check(status, table.main != null)
    val context = LocalContext.current
    val application = context.applicationContext as MikaApp
    val updateCheck by application.updates.state.collectAsState()
    // Opens a conversation the activity asked for, returns to the chat, and reports it as handled
    // so it is not opened again.
    LaunchedEffect(requestedConversation) {
        if (requestedConversation != null) {
            application.chat.openConversation(requestedConversation)
            // Resets the stack before reporting the request handled, so the chat is already
            // showing when the caller clears the request. The effect then re-runs with null and
            // does nothing.
            nav.reset()
            onConversationOpened()
        }
    }
    // The Android version shown in Settings. Read once: it cannot change while the app is running.
    val androidVersion = remember { Build.VERSION.RELEASE }
    // An open request on the memory runtime routes to Memory from any screen.
    val memoryRuntime = remember { MemoryRuntime.of(context) }
    val phoneSetup = remember { PhoneServices.of(context).setupPrompt }
    val requestedMemory by memoryRuntime.openRequest.collectAsState()
    LaunchedEffect(requestedMemory) {
        // Keyed on the request value, so the same pending request routes only once. The Memory
        // route clears it with requestOpen(null) when leaving, which lets a later request route
        // here again.
        if (requestedMemory != null) nav.push(Route.Memory)
    }
    val onboardingState = remember { OnboardingState(context) }

    // Reads the store's current value rather than table, so a call from a callback or effect sees
    // the latest roles.
    fun onboardingInputs() = Onboarding.Inputs(
        hasMainModel = store.roles.value.main != null,
        modelSetupDone = onboardingState.modelSetupDone(),
        phoneNeeded = status.builtinShell != BuiltinShellStatus.Running &&
            status.sdkInt >= Build.VERSION_CODES.S,
        phoneGuideSeen = phoneSetup.guideSeen(),
    )

    // Shows the screen for an onboarding step; a null step ends onboarding and returns to the chat.
    fun goOnboarding(step: OnboardingStep?) {
        onboardingStep.value = step
        when (step) {
            null -> nav.reset()
            OnboardingStep.Welcome -> nav.show(Route.Welcome)
            OnboardingStep.Model -> nav.show(Route.ModelSetup)
            OnboardingStep.Phone -> {
                // Onboarding always shows the normal setup flow, so a repair flag set by an
                // earlier fix is cleared.
                setupRepair.value = false
                nav.show(Route.PhoneSetup)
            }
        }
    }

    LaunchedEffect(Unit) {
        // A step restored after recreation is kept as it is. Onboarding is only computed afresh
        // when none is saved, and a null result from start means no onboarding at all.
        if (onboardingStep.value == null) {
            Onboarding.start(onboardingInputs())?.let { goOnboarding(it) }
        }
    }
    val canGoBack = nav.canGoBack
    // System back pops the stack only while there is somewhere to go back to. Otherwise the
    // default back behaviour applies.
    BackHandler(enabled = canGoBack) { nav.back() }
    val onBack: () -> Unit = { nav.back() }
    // Keeps the chat's saved state (such as its scroll) while other routes are shown.
    val stateHolder = rememberSaveableStateHolder()
    when (nav.current) {
        Route.Welcome -> WelcomeScreen { goOnboarding(OnboardingStep.Model) }
        Route.ModelSetup -> {
            // Read from the saved step, because onboarding shows this route with show rather than
            // push. Back during onboarding returns to Welcome instead of popping the stack.
            val inOnboarding = onboardingStep.value == OnboardingStep.Model
            ModelSetupScreen(
                store = store,
                onboardingMode = inOnboarding,
                onBack = {
                    if (inOnboarding) {
                        goOnboarding(OnboardingStep.Welcome)
                    } else {
                        nav.back()
                    }
                },
                onContinue = {
                    if (inOnboarding) {
                        onboardingState.markModelSetupDone()
                        // Marked done before asking for the next step, so the inputs already
                        // report the model choice as done.
                        goOnboarding(Onboarding.next(OnboardingStep.Model, onboardingInputs()))
                    } else {
                        nav.back()
                    }
                },
            )
        }
        Route.PhoneSetup -> {
            val inOnboarding = onboardingStep.value == OnboardingStep.Phone
            PhoneSetupScreen(
                status = status,
                repairMode = setupRepair.value,
                onFix = fixHandler,
                onboardingMode = inOnboarding,
                onDone = {
                    phoneSetup.markGuideSeen()
                    if (onboardingStep.value == OnboardingStep.Phone) {
                        // A null step ends onboarding and resets to the chat. Outside onboarding
                        // the screen just pops.
                        goOnboarding(null)
                    } else {
                        nav.back()
                    }
                },
            )
        }
        Route.Chat -> stateHolder.SaveableStateProvider("Chat") {
            // The chat refreshes each time the lifecycle reaches started. There is nothing to undo
            // on stop.
            LifecycleStartEffect(Unit) {
                application.chat.refresh()
                onStopOrDispose { }
            }
            ChatWithDrawer(
                draftSource = application.chat,
                ready = ready,
                reduceMotion = MikaTheme.reduceMotion,
                listConversations = { ConversationStore.shared(context).list() },
                conversationChanges = ConversationStore.shared(context).changes,
                titleOf = { ConversationStore.shared(context).title(it) },
                onOpenPlans = { nav.pushFromDrawer(Route.Plans) },
                onOpenMemory = { nav.pushFromDrawer(Route.Memory) },
                onOpenBrowser = { nav.pushFromDrawer(Route.Browser) },
                onOpenScreens = { nav.pushFromDrawer(Route.Screens) },
                onOpenSettings = { nav.pushFromDrawer(Route.Settings) },
                onOpenAbout = { nav.pushFromDrawer(Route.About) },
                drawerUpdateDot = AboutCopy.drawerDot(updateCheck),
                reopenDrawer = nav.reopenDrawer,
                DrawerReopenedCallback(nav),
            ) { openDrawer ->
                MikaRootChatContent(
                    application, ready, nav, fixHandler, context, openRunId, viewerRunId, viewerLegacyText,
                    phoneSetup.needed.collectAsState(), monitor.status.collectAsState(), openDrawer,
                )
            }
        }
        Route.Run -> {
            // Keyed on the run id, so opening another run does not show the last one.
            val id = openRunId.value
            val runs = remember(id) {
                // With no saved run id the block yields null instead of building a model with no
                // run. The branch below then goes back.
                id ?: return@remember null
                RunTimelineViewModel(
                    runStore = RunStore(context),
                    runId = id,
                    usedMemory = application.chat::usedMemoryTexts,
                    // Whether the run is still listed in the task center.
                    isRunning = { run ->
                        application.taskState.runs.value.any { it.runId.value == run }
                    },
                )
            }
            if (runs != null) {
                RunTimelineScreen(
                    vm = runs,
                    onBack = onBack,
                )
            } else {
                // Without a run there is nothing to show; going back avoids a dead end.
                LaunchedEffect(Unit) { nav.back() }
            }
        }
        Route.Source -> {
            // Keyed on both inputs, so viewing another request builds a new model instead of
            // reusing the last one.
            val source = remember(viewerRunId.value, viewerLegacyText.value) {
                SourceViewModel(
                    store = RunStore(context),
                    runId = viewerRunId.value,
                    legacyText = viewerLegacyText.value,
                    appLabel = { packageName -> ConfirmationNotifier.appLabel(context, packageName) },
                )
            }
            SourceScreen(vm = source, onBack = onBack)
        }
        Route.Settings -> {
            // The live approval mode.
            val autonomous by application.approvals.autonomous.collectAsState()
            SettingsScreen(
                store = store,
                status = status,
                androidVersion = androidVersion!!,
                onFix = fixHandler,
                onBack = onBack,
                onAddModel = { nav.push(Route.Models) },
                onManageSkills = { nav.push(Route.Memory) },
                autonomous = autonomous,
                onSetAutonomous = application.approvalControl::setAutonomous,
                updateVersion = updateCheck.update?.version,
                onOpenUpdate = { nav.push(Route.About) },
                mcpToolControls = application.mcpServers,
            )
        }
        Route.Models -> ModelsScreen(
            store = store,
            onBack = onBack,
            onManageSpeech = { nav.push(Route.SpeechModel) },
            onOpenUsage = { nav.push(Route.Usage) },
        )
        Route.Usage -> UsageScreen(
            usage = application.usage,
            providers = store.providers,
            onBack = onBack,
        )
        Route.SpeechModel -> SpeechModelScreen(
            store = store,
            onBack = onBack,
        )
        Route.About -> AboutScreen(
            "1.0.0",
            "6add34b",
            false,
            updateState = updateCheck,
            // The issue link carries the device and app version; built once.
            issueUrl = remember {
                // Remembered without keys, so the link is built once each time the About route
                // enters the composition.
                MikaLinks.issueUrl(
                    MikaLinks.Device(
                        manufacturer = Build.MANUFACTURER,
                        model = Build.MODEL,
                        androidVersion = Build.VERSION.RELEASE,
                        sdkInt = Build.VERSION.SDK_INT,
                        appVersion = "1.0.0",
                        build = "6add34b",
                    ),
                )
            },
            onCheckForUpdate = application.updates::checkInBackground,
            onOpenLink = { url -> openInBrowser(context, url) },
            onOpenLicense = { nav.push(Route.License) },
            onBack = onBack,
            diagnostics = {
                Diagnostics.render(DiagnosticsCollector.collect(context, status))
            },
        )
        Route.License -> LicensesScreen(onBack = onBack)
        Route.Browser -> {
            // Remembered so recomposition keeps the same session while the Browser route stays
            // shown.
            val session = remember { UserBrowser.of(context) }
            BrowserScreen(
                browser = session,
                onBack = onBack,
            )
        }
        Route.Memory -> {
            val entries by remember { WebSites.registry(context) }
                .entries.collectAsState()
            // Rebuilt on each composition so it carries the latest entries from the registry.
            val webSites = WebSitesState(
                entries = entries,
                sign = { host -> WebHandover.showLogin(context, host) },
                revoke = { host -> WebSites.login(context).logout(host) },
                revokeAll = { WebSites.logoutAll(context) },
            )
            val routeStore = remember { FileRouteStore.shared(context) }
            // Null means not counted yet. It is not saveable, so routes are counted afresh each
            // time Memory is entered.
            val routeCount = remember { mutableStateOf<Int?>(null) }
            val scope = rememberCoroutineScope()
            // Counts the saved file routes off the main thread.
            LaunchedEffect(Unit) {
                routeCount.value = withContext(Dispatchers.IO) { routeStore.routeCountOrNull() }
            }
            // The memory view model is built off the main thread; the screen shows once it is ready.
            val managedMemory = produceState<MemoryViewModel?>(null) {
                value = withContext(Dispatchers.IO) {
                    // The model gets the composition's scope, so its launched work is cancelled
                    // when the Memory route leaves the composition.
                    MemoryViewModel(memoryRuntime, scope)
                }
            }.value
            if (managedMemory != null) {
                // A pending open request lands on the Skills segment.
                LaunchedEffect(managedMemory) {
                    // Runs once per built model. It reads the request at that moment, after the
                    // model has finished loading off the main thread.
                    if (memoryRuntime.openRequest.value != null) managedMemory.select(Segment.Skills)
                }
                MemoryDataScreen(
                    vm = managedMemory,
                    webSites = webSites,
                    routesCount = routeCount.value,
                    onClearRoutes = {
                        // Clears the saved routes and recounts off the main thread, in the route's
                        // scope, so leaving cancels it.
                        scope.launch { refreshRouteCount(routeStore, routeCount) }
                    },
                    onBack = {
                        memoryRuntime.requestOpen(null)
                        onBack()
                    },
                )
            }
        }
        // Opening a conversation from here returns to the chat.
        Route.Screens -> ScreensScreen(
            application.taskState,
            onBack = onBack,
            onOpenConversation = { id ->
                application.chat.openConversation(id)
                nav.reset()
            },
        )
        // Opening a conversation from Plans also resets the stack to the chat.
        Route.Plans -> PlansScreen(
            context,
            onBack = onBack,
            onOpenConversation = { id ->
                application.chat.openConversation(id)
                nav.reset()
            },
        )
    }
}
