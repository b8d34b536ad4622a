package com.pelberio.mika.cap.web.cdp

import android.content.Context
import android.icu.util.ULocale
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.pelberio.mika.cap.web.WebHost
import com.pelberio.mika.cap.web.WebOwner
import com.pelberio.mika.cap.web.WebTab
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.cap.web.cdp.CdpDiscovery
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.cap.web.cdp.CdpTransport
import com.pelberio.mika.core.cap.web.cdp.evaluate
import com.pelberio.mika.core.shell.DevtoolsSocket
import com.pelberio.mika.i18n.AppLanguage
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Attaches, configures and caches a Chrome DevTools Protocol session per WebView tab.
 *
 * Two routes can reach the devtools socket: a direct connection, tried first, and a relay
 * opened through [relay]. The route that answers is remembered in [path].
 */
class WebDevtools(
  /** Opens the relay connection. Null disables the relay route. */
  private val relay: ((String) -> ParcelFileDescriptor)?
) {

  /** Which CDP path is in use. */
  enum class Route { Unknown, Direct, Relay, None }

  private val _route = MutableStateFlow(Route.Unknown)

  /** Which CDP path is active. */
  val route: StateFlow<Route> = _route.asStateFlow()

  private val _available = MutableStateFlow(false)

  /** Whether any CDP path works. */
  val available: StateFlow<Boolean> = _available.asStateFlow()

  /** Resolves the session for a tab. Defaults to [cached]. */
  @Volatile
  var provider: (WebTab) -> CdpSession? = ::cached

  /** Pins which CDP path to use; [Route.None] disables devtools. */
  @Volatile
  var forceRoute: Route? = null

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val links = ConcurrentHashMap<WebTab, Link>()
  private val pathLock = Mutex()

  @Volatile
  private var modes: SiteModes? = null

  @Volatile
  private var debuggingOn = false

  @Volatile
  private var desktopUa: String? = null

  @Volatile
  private var defaultUa: String = ""

  @Volatile
  private var desktopMetadata: UserAgentMetadata? = null

  @Volatile
  private var defaultMetadata: UserAgentMetadata? = null

  @Volatile
  private var defaultMetadataJson: JsonObject? = null

  @Volatile
  private var desktop: JsonObject? = null

  @Volatile
  private var appContext: Context? = null

  /** Set once the direct devtools socket refuses a connection, so we stop retrying it. */
  @Volatile
  private var directFailed = false

  /** `elapsedRealtime` of the last relay failure, for backoff. */
  @Volatile
  private var relayFailedAt = 0L

  // Cache the working path so the probe cost is paid once, not per command.
  @Volatile
  private var path: Path? = null

  /** The session for a tab from [provider], with the tab's input scale applied. */
  fun session(tab: WebTab): CdpSession? = provider(tab)?.also { session ->
    links[tab]?.let { session.inputScale = it.inputScale }
  }

  /** Attaches the tab's session, waiting at most [timeoutMs]. */
  suspend fun awaitSession(
    tab: WebTab,
    timeoutMs: Long = ATTACH_TIMEOUT_MS
  ): CdpSession? {
    // An unregistered tab returns null without waiting.
    val link = links[tab] ?: return null
    return bounded(timeoutMs) { attach(link) }
  }

  /** Whether the tab currently uses the mobile profile. */
  fun isMobile(tab: WebTab): Boolean = links[tab]?.mobile ?: false

  /** The devtools target id the tab's session is attached to. */
  fun targetId(tab: WebTab): String? = links[tab]?.targetId

  /** Registers a tab and applies the desktop profile before its first load. */
  fun prepare(tab: WebTab, context: Context) {
    val settings = tab.view.settings
    init(context, settings)
    val link = Link(tab)
    links[tab] = link

    // Re-fit the desktop viewport whenever the view changes size.
    tab.view.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
      if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
        onViewResized(link)
      }
    }

    if (WebViewFeature.isFeatureSupported("REQUESTED_WITH_HEADER_ALLOW_LIST")) {
      // Send the X-Requested-With header to no origin.
      runCatching { WebSettingsCompat.setRequestedWithHeaderOriginAllowList(settings, emptySet()) }
    }

    // init has to run first, because the desktop user agent and metadata it resolves are applied
    // here before the first load.
    applySettings(settings, mobile = false)
    applyIdentityScript(link)
    link.acceptLanguage = chosenAcceptLanguage()
  }

  /**
   * Sets the tab's mode for [url] before it loads and configures its session, waiting at most
   * [BEFORE_LOAD_WAIT_MS].
   */
  suspend fun beforeLoad(tab: WebTab, url: String) {
    val link = links[tab] ?: return
    // A host neither the policy nor the site modes can decide loads as desktop.
    val wanted = wantsMobile(link, url) ?: false
    if (link.mobile != wanted) switchMode(link, wanted)

    // A changed language needs the override sent again.
    val requested = chosenAcceptLanguage()
    // Clearing configured makes the block below send the override again even when the mode is
    // unchanged.
    if (requested != link.acceptLanguage) {
      link.acceptLanguage = requested
      link.configured = null
    }
    // This waits at most BEFORE_LOAD_WAIT_MS (2.5 s), but the attach and configure keep running
    // past it.
    bounded(BEFORE_LOAD_WAIT_MS) {
      val session = attach(link) ?: return@bounded null
      if (link.configured == link.mobile) return@bounded session
      link.lock.withLock {
        configure(link, session)
      }
      session
    }
  }

  private suspend fun <T> bounded(
    timeoutMs: Long,
    block: suspend () -> T?
  ): T? {
    // The work runs in the class scope, not the caller's, so a timeout only ends the wait. The
    // attach or configure keeps going and its result is still stored on the link. Any exception
    // from the block becomes null.
    val done = scope.async {
      runCatching { block() }
    }
    return withTimeoutOrNull(timeoutMs) { done.await().getOrNull() }
  }

  /** Switches the tab's mode when an http(s) page that wants a different mode starts loading. */
  fun onPageStarted(tab: WebTab, url: String?) {
    val link = links[tab] ?: return
    if (url == null || !url.startsWith("http")) return
    // This is set on every http(s) start, but attach reads it only before the first session.
    link.loadedBeforeAttach = true
    // Unlike beforeLoad, an undecided host keeps the current mode.
    val wanted = wantsMobile(link, url) ?: return
    if (link.mobile == wanted) return
    switchMode(link, wanted)
    scope.launch {
      val session = attach(link) ?: return@launch
      link.lock.withLock {
        runCatching { configure(link, session) }
      }
    }
  }

  /** Sets a per-tab policy deciding the mode by host; null falls back to the site modes. */
  fun setModePolicy(tab: WebTab, policy: ((String) -> Boolean)?) {
    links[tab]?.policy = policy
  }

  /** Marks [tab] as driven by hand, so its viewport is no longer emulated. */
  fun setHandOperated(tab: WebTab) {
    links[tab]?.handOperated = true
  }

  /** Whether the site modes want [host] in the mobile profile. */
  fun agentWantsMobile(host: String): Boolean = modes?.isMobile(host) ?: false

  /**
   * The mode [url] wants: the tab's policy when set, otherwise the site modes.
   *
   * @return Null when neither can decide.
   */
  private fun wantsMobile(link: Link, url: String): Boolean? {
    val host = WebUrlPolicy.host(url) ?: return null
    link.policy?.let { return it(host) }
    return modes?.isMobile(host)
  }

  /** True when [view]'s tab uses the desktop profile. */
  fun wantsDesktopHost(view: WebView): Boolean =
    links.values.firstOrNull { it.tab.view === view }?.let { !it.mobile } ?: false

  /**
   * Mode, settings and identity script change together so the tab's settings and its script stay
   * in step.
   */
  private fun switchMode(link: Link, mobile: Boolean) {
    link.mobile = mobile
    applySettings(link.tab.view.settings, mobile)
    applyIdentityScript(link)
    WebHost.followMode(link.tab)
  }

  private fun applyIdentityScript(link: Link) {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
    if (link.mobile) {
      // A script that failed to install stays null, so the next desktop switch tries to add it
      // again.
      link.identityScript?.let { runCatching { it.remove() } }
      link.identityScript = null
    } else if (link.identityScript == null) {
      link.identityScript = runCatching {
        WebViewCompat.addDocumentStartJavaScript(
          link.tab.view,
          DesktopProfile.identityScript(),
          setOf("*")
        )
      }.onFailure { error ->
        Log.w(TAG, "identity script on tab ${link.tab.id}: ${error.message}")
      }.getOrNull()
    }
  }

  private fun onViewResized(link: Link) {
    if (link.mobile) return
    val session = link.session ?: return
    if (session.closed.value) return
    scope.launch {
      link.lock.withLock {
        if (!session.closed.value) runCatching { configure(link, session) }
      }
    }
  }

  /** Forgets a tab and closes its session. */
  fun release(tab: WebTab) {
    // The link is removed first, so watch and any pending attach see a foreign Link and stop.
    val link = links.remove(tab) ?: return
    link.session?.let { session -> scope.launch { session.close() } }
    link.session = null
  }

  /** Records [mobile] for [host] in the shared site-mode memory. */
  fun setSiteMode(host: String, mobile: Boolean) {
    modes?.set(host, mobile)
  }

  /** Restores the default [provider]. */
  fun resetProvider() {
    provider = ::cached
  }

  /** Forces the next attach to probe the routes again. */
  fun resetRoute() {
    // relayFailedAt is not cleared, so the relay backoff still applies after a reset.
    path = null
    directFailed = false
    _route.value = Route.Unknown
    _available.value = false
  }

  private fun socket() = DevtoolsSocket.name(Process.myPid())

  /**
   * This runs on every prepare but does its work once: debugging, site modes and the app context
   * are set the first time. The desktop profile is built only while desktopUa is still null.
   */
  @Synchronized
  private fun init(context: Context, st: WebSettings) {
    if (!debuggingOn) {
      WebView.setWebContentsDebuggingEnabled(true)
      debuggingOn = true
    }
    if (modes == null) modes = SiteModes(File(context.applicationContext.filesDir, "web"))
    if (appContext == null) appContext = context.applicationContext
    if (desktopUa != null) return

    defaultUa = runCatching { WebSettings.getDefaultUserAgent(context) }.getOrDefault("")
    // If the default user agent gives no version, a fixed one is used.
    val (major, full) = DesktopProfile.version(defaultUa) ?: ("120" to "120.0.0.0")

    // The desktop client hints take their version from the stock user agent.
    val supportsMetadata = WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)
    val stockMetadata = if (supportsMetadata) {
      runCatching { WebSettingsCompat.getUserAgentMetadata(st) }.getOrNull()
    } else {
      null
    }
    val stockBrands = stockMetadata?.brandVersionList?.map {
      Brand(it.brand, it.majorVersion, it.fullVersion)
    }
    val brands = DesktopProfile.brands(stockBrands, major, full)
    defaultMetadata = stockMetadata
    defaultMetadataJson = stockMetadata?.let {
      DesktopProfile.metadata(
        it.brandVersionList.map { brand ->
          Brand(brand.brand, brand.majorVersion, brand.fullVersion)
        },
        it.fullVersion.orEmpty(),
        it.platform.orEmpty(),
        it.platformVersion.orEmpty(),
        it.architecture.orEmpty(),
        it.model.orEmpty(),
        it.isMobile,
        it.bitness.takeUnless { value -> value == 0 }?.toString().orEmpty(),
        it.isWow64
      )
    }
    // Without user-agent metadata support this stays null, and applySettings then leaves the
    // metadata alone.
    desktopMetadata = if (supportsMetadata) {
      UserAgentMetadata.Builder()
        .setBrandVersionList(brands.map { UserAgentMetadata.BrandVersion.Builder().setBrand(it.brand).setMajorVersion(it.major).setFullVersion(it.full).build() })
        .setFullVersion(full)
        .setPlatform("Linux")
        .setPlatformVersion("")
        .setArchitecture("x86")
        .setModel("")
        .setMobile(false)
        .setBitness(64)
        .setWow64(false)
        .build()
    } else {
      null
    }
    desktop = DesktopProfile.userAgentOverride(major, full, brands)
    // Written last: a non-null desktopUa marks the profile as resolved.
    desktopUa = DesktopProfile.userAgent(major)
  }

  private fun chosenAcceptLanguage(): String? =
    appContext?.let { context ->
      runCatching { AppLanguage.current(context).tag }.getOrNull()?.let { tag ->
        val maximized = ULocale.addLikelySubtags(ULocale.forLanguageTag(tag)).toLanguageTag()
        PageLanguage.acceptLanguage(maximized)
      }
    }

  private fun applySettings(st: WebSettings, mobile: Boolean) {
    // A null user agent makes WebView use its default one.
    st.userAgentString = if (mobile) null else desktopUa
    st.useWideViewPort = !mobile
    st.loadWithOverviewMode = !mobile
    // Mobile restores the stock metadata captured in init.
    val metadata = if (mobile) defaultMetadata else desktopMetadata
    if (metadata != null && WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
      runCatching { WebSettingsCompat.setUserAgentMetadata(st, metadata) }
    }
  }

  /** A tab's live session, or null; starts an attach in the background when none is live. */
  internal fun cached(tab: WebTab): CdpSession? {
    val link = links[tab] ?: return null
    // This returns at once and never waits. A background attach starts only when none holds the
    // tab's lock and the degraded backoff has passed, so callers get null until a later call.
    link.session?.takeIf { !it.closed.value }?.let { return it }
    if (!tab.destroyed && !link.lock.isLocked &&
      (link.degradedAt == 0L || SystemClock.elapsedRealtime() - link.degradedAt >= DEGRADED_RETRY_MS)
    ) scope.launch { attach(link) }
    return null
  }

  /**
   * Only one attach or configure runs per tab at a time. The checks below are repeated under the
   * lock because another attach may have finished while this one waited.
   */
  private suspend fun attach(link: Link): CdpSession? = link.lock.withLock {
    link.session?.takeIf { !it.closed.value }?.let { return it }
    val tab = link.tab
    // A tab that was released, or registered again with a new Link, must not get a session
    // attached to the stale Link.
    if (tab.destroyed || tab.crashed || links[tab] !== link) return null
    // After a failed attach the tab gets no new attempts for DEGRADED_RETRY_MS (60 s).
    if (link.degradedAt != 0L && SystemClock.elapsedRealtime() - link.degradedAt < DEGRADED_RETRY_MS) return null
    val current = path() ?: return null
    // A null from reopen, for example when the target is no longer listed, falls through to find.
    // Cancellation is rethrown so the coroutine still stops. Other errors count as a failed
    // attach.
    val attached = try {
      // Reuse the known target, otherwise find it by marker.
      link.targetId?.let { reopen(current, it) } ?: find(current, link)
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      Log.w(TAG, "attach tab ${tab.id}: ${error.message}")
      null
    }
    if (attached == null) {
      link.degradedAt = SystemClock.elapsedRealtime()
      // A relay failure drops the cached path so the next attach probes the routes again. A direct
      // path stays cached.
      if (current.route == Route.Relay) invalidate(current)
      return null
    }
    // The new session has none of the old session's overrides. Clearing these makes configure send
    // everything again and add its own script.
    link.session = attached
    if (links[tab] !== link) {
      link.session = null
      attached.close()
      return null
    }
    link.degradedAt = 0L
    link.configured = null
    link.metricsSet = false
    link.sessionScriptId = null
    // A failed emulation still leaves a usable session.
    runCatching { configure(link, attached) }
      .onFailure { Log.w(TAG, "emulation on tab ${tab.id}: ${it.message}") }

    // A page that loaded before the first session existed missed the emulation; reload it once.
    if (
      !link.everAttached &&
      link.loadedBeforeAttach &&
      !(link.mobile && link.acceptLanguage == null)
    ) {
      withContext(Dispatchers.Main) { tab.view.reload() }
    }
    link.everAttached = true

    watch(link, attached)
    attached
  }

  private suspend fun configure(link: Link, session: CdpSession) {
    if (link.mobile) {
      // Mobile: the stock identity with the chosen language, and no viewport emulation.
      session.send(
        "Emulation.setUserAgentOverride",
        PageLanguage.mobileOverride(defaultUa, defaultMetadataJson, link.acceptLanguage),
        timeoutMs = CALL_TIMEOUT_MS
      )
      session.send("Emulation.clearDeviceMetricsOverride", timeoutMs = CALL_TIMEOUT_MS)
      link.metricsSet = false
      session.inputScale = 1.0
      link.inputScale = 1.0
      val (clearMethod, clearParams) = DesktopProfile.clearMediaCall()
      runCatching { session.send(clearMethod, clearParams, timeoutMs = CALL_TIMEOUT_MS) }
      link.sessionScriptId?.let { id ->
        runCatching {
          session.send(
            "Page.removeScriptToEvaluateOnNewDocument",
            buildJsonObject { put("identifier", id) },
            timeoutMs = CALL_TIMEOUT_MS
          )
        }
      }
      link.sessionScriptId = null
      // configured records which mode this session was set up for. beforeLoad skips configuring
      // when it matches link.mobile, and null forces a full reconfigure.
      link.configured = link.mobile
      return
    }

    // View size and display are read on the main thread.
    val (size, display) = withContext(Dispatchers.Main) {
      val view = link.tab.view
      (view.width to view.height) to (view.display?.displayId ?: 0)
    }
    val (overrideWidth, overrideHeight) = size
    desktop?.let {
      session.send("Emulation.setUserAgentOverride", PageLanguage.withLanguage(it, link.acceptLanguage), timeoutMs = CALL_TIMEOUT_MS)
    }
    DesktopProfile.emulationCalls().forEach { (method, params) ->
      try {
        session.send(method, params, timeoutMs = CALL_TIMEOUT_MS)
      } catch (error: Throwable) {
        // Not every WebView supports every emulation call.
        Log.i(TAG, "$method not applied on tab ${link.tab.id}: ${error.message}")
      }
    }

    // The CDP script is only a fallback for WebViews without document-start scripts, where
    // applyIdentityScript adds none. It is added once per session, because sessionScriptId is
    // cleared on every new session.
    if (link.sessionScriptId == null && !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      link.sessionScriptId = runCatching {
        val result = session.send(
          "Page.addScriptToEvaluateOnNewDocument",
          buildJsonObject { put("source", DesktopProfile.identityScript()) },
          timeoutMs = CALL_TIMEOUT_MS
        )
        result["identifier"]?.jsonPrimitive?.contentOrNull
      }.getOrNull()
    }

    val handOperated = link.handOperated
    // Hand-operated tabs get no fitted scale, so input is not scaled (1.0).
    val fittedSize = if (handOperated) null else DesktopProfile.fitScale(overrideWidth, baseDpr(link, session, display).toFloat())
    val metrics = DesktopProfile.viewportCall(handOperated, overrideWidth, overrideHeight, fittedSize)
    session.send(metrics.first, metrics.second, timeoutMs = CALL_TIMEOUT_MS)
    link.metricsSet = !handOperated
    // Remember the ratio the emulation produced, so baseDpr can tell when a read has settled.
    link.emulatedDpr = if (handOperated) null else readDpr(session)
    session.inputScale = fittedSize ?: 1.0
    link.inputScale = session.inputScale
    Log.i(
      TAG,
      if (handOperated) "tab ${link.tab.id} desktop identity without viewport emulation (hand-operated)"
      else "tab ${link.tab.id} desktop viewport fitted to ${overrideWidth}x$overrideHeight view px (scale $fittedSize)"
    )
    link.configured = link.mobile
  }

  /** The page's device pixel ratio without a metrics override, cached per [display]. */
  private suspend fun baseDpr(link: Link, session: CdpSession, display: Int): Double {
    // The cached ratio is used only for the same display id. Moving to another display measures
    // again.
    val cached = link.baseDpr?.takeIf { link.baseDprDisplay == display }
    if (cached != null) return cached
    // A live metrics override would skew the read: clear it and poll until the value moves
    // away from the emulated one.
    val value = if (!link.metricsSet) readDpr(session) else session.send("Emulation.clearDeviceMetricsOverride", timeoutMs = CALL_TIMEOUT_MS).let {
      link.metricsSet = false
      val deadline = SystemClock.elapsedRealtime() + DPR_SETTLE_MS
      var reading: Double? = null
      while (SystemClock.elapsedRealtime() < deadline) {
        reading = readDpr(session)
        if (reading != null && reading != link.emulatedDpr) break
        delay(DPR_POLL_MS)
      }
      reading
    }
    // Fall back to the last known ratio, then to the display density.
    val resolved = value?.takeIf { it > 0.0 } ?: link.baseDpr ?: withContext(Dispatchers.Main) {
      link.tab.view.resources.displayMetrics.density.toDouble()
    }
    link.baseDpr = resolved
    link.baseDprDisplay = display
    return resolved
  }

  private suspend fun readDpr(session: CdpSession): Double? = runCatching {
    val result = session.evaluate("devicePixelRatio", timeoutMs = CALL_TIMEOUT_MS)
    result["value"]?.jsonPrimitive?.contentOrNull?.toDouble()
  }.getOrNull()

  /**
   * When this session closes, the tab's session is cleared and one reattach is tried after
   * RECONNECT_BACKOFF_MS. A close from a session that was already replaced, or from a released
   * tab, does nothing.
   */
  private fun watch(link: Link, session: CdpSession) {
    scope.launch {
      session.closed.first { it }
      if (links[link.tab] !== link || link.session !== session) return@launch
      link.session = null
      delay(RECONNECT_BACKOFF_MS)
      if (links[link.tab] === link && !link.tab.destroyed) attach(link)
    }
  }

  private suspend fun reopen(p: Path, targetId: String): CdpSession? {
    val entry = CdpDiscovery.list(p.transport, socket(), timeoutMs = DISCOVERY_TIMEOUT_MS)
      .firstOrNull { it.id == targetId } ?: return null
    return connect(p, entry.webSocketDebuggerUrl ?: return null)
  }

  private suspend fun find(p: Path, link: Link): CdpSession? {
    val tab = link.tab
    val marker = UUID.randomUUID().toString()
    if (!mark(tab, marker)) return null
    // Targets already matched to other tabs are excluded so two tabs never share one target.
    val reserved = links.values.mapNotNull { if (it === link) null else it.targetId }.toSet()
    val location = withContext(Dispatchers.Main) { tab.view.url }
    val targets = TargetMatch.candidates(
      CdpDiscovery.list(p.transport, socket(), timeoutMs = DISCOVERY_TIMEOUT_MS),
      reserved,
      location
    )
    for (entry in targets) {
      // Each candidate is opened and asked for the marker. A match keeps the session and records
      // its target id, and the others are closed.
      val session = connect(p, entry.webSocketDebuggerUrl!!) ?: continue
      val read = runCatching {
        val result = session.evaluate(
          "window['__mikaDevtoolsMark']||''",
          timeoutMs = 2_000L
        )
        result["value"]?.jsonPrimitive?.contentOrNull
      }.getOrNull()
      if (TargetMatch.isMarker(read, marker)) {
        runCatching {
          // Removing the marker is best effort. A leftover marker never matches a later attach,
          // because each attach draws a fresh UUID.
          session.evaluate("delete window['__mikaDevtoolsMark'];1", timeoutMs = 2_000L)
        }
        link.targetId = entry.id
        return session
      }
      session.close()
    }
    Log.w(TAG, "no devtools target carries tab ${tab.id}'s marker (${targets.size} candidates)")
    return null
  }

  /** Null when the endpoint is unusable. */
  private suspend fun connect(p: Path, webSocketUrl: String): CdpSession? = try {
    val path = CdpDiscovery.webSocketPath(webSocketUrl)
    CdpSession.connect(p.transport, socket(), path, connectTimeoutMs = CONNECT_TIMEOUT_MS)
  } catch (error: CancellationException) {
    throw error
  } catch (error: Exception) {
    Log.w(TAG, "devtools connect via ${p.route}: ${error.message}")
    null
  }

  /** Tags the tab's page with [marker] so [find] can pick out its devtools target. */
  private suspend fun mark(tab: WebTab, marker: String): Boolean {
    val deferred = CompletableDeferred<Boolean>()
    withContext(Dispatchers.Main) {
      runCatching {
        // evaluateJavascript returns the script result as JSON, so the literal true arrives as the
        // string "true". No callback within MARK_TIMEOUT_MS, or a throwing call, counts as not
        // marked.
        tab.view.evaluateJavascript("window['__mikaDevtoolsMark']='$marker';true") { result ->
          deferred.complete(result == "true")
        }
      }.onFailure { deferred.complete(false) }
    }
    return withTimeoutOrNull(MARK_TIMEOUT_MS) { deferred.await() } ?: false
  }

  // Resolves the working CDP path: the cached one, else direct first, then the relay.
  private suspend fun path(): Path? = pathLock.withLock {
    val forced = forceRoute
    if (forced == Route.None) return publish(null, Route.None)
    path?.takeIf { forced == null || it.route == forced }?.let { return it }

    if (forced == Route.Direct || (forced == null && !directFailed)) {
      val direct = DirectTransport()
      if (probe(direct)) return publish(Path(Route.Direct, direct), Route.Direct)
      // Only remember the failure when the route was not forced.
      if (forced == null) {
        directFailed = true
        Log.i(TAG, "direct devtools connection refused; trying the phone helper")
      }
    }

    // A forced Direct that failed its probe ends here and never falls back to the relay.
    if (forced != Route.Relay && forced != null) return publish(null, Route.None)

    // Unless forced, don't retry a failed relay within RELAY_RETRY_MS.
    if (forced == null && SystemClock.elapsedRealtime() - relayFailedAt < RELAY_RETRY_MS && relayFailedAt != 0L) {
      return publish(null, Route.None)
    }

    relay?.let { open ->
      val target = RelayTransport(open)
      if (probe(target)) return publish(Path(Route.Relay, target), Route.Relay)
      relayFailedAt = SystemClock.elapsedRealtime()
    }

    publish(null, Route.None)
  }

  /**
   * The path, route and availability change together. available is true only when a path exists.
   */
  private fun publish(p: Path?, route: Route): Path? {
    path = p
    _route.value = route
    _available.value = p != null
    return p
  }

  /**
   * This compares by identity, so a path that another attach has already replaced stays in place.
   */
  private suspend fun invalidate(p: Path) = pathLock.withLock {
    // Only tear down the path we actually lost — a newer one may already be in place.
    if (path === p) publish(null, Route.Unknown)
  }

  private suspend fun probe(t: CdpTransport): Boolean = runCatching {
    CdpDiscovery.version(t, socket(), timeoutMs = PROBE_TIMEOUT_MS)
  }.isSuccess

  private class Link(val tab: WebTab) {
    val lock = Mutex()

    @Volatile
    var session: CdpSession? = null

    @Volatile
    var configured: Boolean? = null

    @Volatile
    var metricsSet = false

    /** Device pixel ratio read after the last viewport write. */
    @Volatile
    var emulatedDpr: Double? = null

    @Volatile
    var everAttached = false

    /** An http(s) load started in this tab. */
    @Volatile
    var loadedBeforeAttach = false

    @Volatile
    var degradedAt = 0L

    @Volatile
    var sessionScriptId: String? = null

    /** The devtools target id this tab was matched to. */
    @Volatile
    var targetId: String? = null

    /** Device pixel ratio measured without a metrics override, for [baseDprDisplay]. */
    @Volatile
    var baseDpr: Double? = null

    @Volatile
    var baseDprDisplay = -1

    @Volatile
    var acceptLanguage: String? = null

    /** Per-tab mode decision by host, taking precedence over the site modes. */
    @Volatile
    var policy: ((String) -> Boolean)? = null

    /** Set once the tab is driven by hand; its viewport is then no longer emulated. */
    @Volatile
    var handOperated = false

    /** Whether the tab currently uses the mobile profile. */
    @Volatile
    var mobile = false

    var identityScript: ScriptHandler? = null

    /** Output-frame/input-session factor. It is 1.0 whenever the page owns its layout. */
    @Volatile
    var inputScale = 1.0
  }

  private class Path(
    /** Which side serves it, decided by probe. */
    val route: Route,
    val transport: CdpTransport
  )

  companion object {
    private const val TAG = "MikaDevtools"

    /** Wait after a session closes before attaching again. */
    private const val RECONNECT_BACKOFF_MS = 500L

    /** How long to wait between DPR polls once the override has just been cleared. */
    private const val DPR_POLL_MS = 50L

    /** How long to keep polling for the rendered value to move after clearing the override. */
    private const val DPR_SETTLE_MS = 500L

    private const val MARK_TIMEOUT_MS = 2_000L

    private const val PROBE_TIMEOUT_MS = 2_000L

    /** Default wait for [awaitSession]. */
    private const val ATTACH_TIMEOUT_MS = 3_000L
    private const val BEFORE_LOAD_WAIT_MS = 2500L

    private const val CONNECT_TIMEOUT_MS = 2_000L
    private const val DEGRADED_RETRY_MS = 60_000L
    private const val DISCOVERY_TIMEOUT_MS = 3_000L
    private const val CALL_TIMEOUT_MS = 3_000L
    private const val RELAY_RETRY_MS = 15_000L

    fun of(context: Context): WebDevtools = WebOwner.of(context).webDevtools
  }
}
