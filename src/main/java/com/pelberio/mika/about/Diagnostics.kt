/*
 * Builds a plain-text diagnostics report from a DiagnosticsSnapshot, section by section, then
 * passes the whole text through sanitize before returning it. render sets the layout, using the
 * StringBuilder helpers section and line for headers and "key: value" rows, and phone for the
 * phone-control block; small formatters turn enums, booleans, URLs, channel importances and
 * elapsed milliseconds into words. Every age is measured against the snapshot's generatedAtMs
 * rather than the current clock, so one snapshot always renders the same ages. sanitize applies
 * its patterns in a fixed order and finishes with Redactor.pageData.
 */
package com.pelberio.mika.about

import android.app.NotificationManager
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.PairingDiscovery
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.settings.AccessibilityState
import java.net.URI
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Renders a diagnostics snapshot as a plain-text report, scrubbed by [sanitize]. */
object Diagnostics {

  const val HEADER = "Mika 诊断信息 / Mika diagnostics"

  /** Longest last-error text kept in the report. */
  private const val MAX_ERROR = 200

  /** Masks IP addresses, ports, e-mail addresses and secret values, then runs
   *  the page-data redactor over the result. */
  fun sanitize(text: String): String {
    var out = text
    out = IP.replace(out, "<ip>")
    out = IPV6.replace(out, "<ip>")
    // Runs after address masking, so ports already folded into "<ip>" are not seen here; "Port:
    // 5555" becomes "port <n>", and one-digit values are left alone.
    out = PORT.replace(out, "port <n>")
    out = EMAIL.replace(out, "<email>")
    /** Keep the name of a "key = value" pair, drop the value. */
    out = SECRET_PAIR.replace(out) { m ->
      "${m.groupValues[1]}${m.groupValues[2]}***"
    }
    // The shared page-data redactor sees text that is already masked.
    return Redactor.pageData(out)
  }

  /**
   * The whole report is built first and sanitized once, so hosts and free text from every section
   * are masked too; trimEnd plus "\n" leaves exactly one final newline.
   */
  fun render(s: DiagnosticsSnapshot): String = sanitize(buildString {
    appendLine(HEADER)
    // Truncating to minutes drops seconds from the printed instant.
    appendLine("generated: ${Instant.ofEpochMilli(s.generatedAtMs).truncatedTo(ChronoUnit.MINUTES)}")

    section("App")
    line("version", "${s.app.versionName} (build ${s.app.build})")
    line("installer", s.app.installer ?: "unknown")
    line("language", s.app.language)

    section("Device")
    s.device.let { d ->
      /** Some makers prefix the brand to the model; say it once. */
      val model = if (d.model.startsWith(d.manufacturer, ignoreCase = true)) d.model
        else "${d.manufacturer} ${d.model}"
      line("model", model)
      line("android", "${d.androidRelease} (SDK ${d.sdk})")
      line("abi", d.abis.joinToString(", ").ifEmpty { "unknown" })
      // Only the exact ABI string "arm64-v8a" counts; the sandbox value is printed either way.
      val capable = d.abis.contains("arm64-v8a")
      line("arm64 sandbox", if (capable) "supported (${d.sandbox})" else "not supported (${d.sandbox})")
    }

    section("Phone control")
    phone(s)

    section("Recovery")
    s.recovery.let { r ->
      /** Per capability: whether the user wants it and whether it is applied. */
      for (c in RecoveryCapability.entries) {
        // One row per enum entry, in declaration order.
        line(capability(c), consent(r.consent, c))
      }
      line("write secure settings", if (r.writeSecureSettings) "granted" else "not granted")
      // A null means the battery state could not be read.
      line("battery optimization", when (r.ignoringBatteryOptimizations) {
        true -> "unrestricted"
        false -> "restricted"
        null -> "unreadable"
      })
      line("last reboot restore", r.lastRestore ?: "none")
      // Example: a restore 90 minutes before generation with recent = 3 gives "1h ago, 3
      // recently"; a positive gaveUpAtMs appends the back-off age.
      line("restored by helper", r.helperRestores?.let { h ->
        val ran = if (h.lastRestoredAtMs > 0) "${ago(s.generatedAtMs - h.lastRestoredAtMs)}, ${h.recent} recently" else "never"
        ran + (if (h.gaveUpAtMs > 0) ", backed off ${ago(s.generatedAtMs - h.gaveUpAtMs)}" else "")
      } ?: "never")
      // A null loss record prints "ok"; otherwise the loss name is lowercased, with its age.
      line("accessibility on start", r.lastA11yLoss?.let { "${it.loss.name.lowercase()} ${ago(s.generatedAtMs - it.atMs)}" } ?: "ok")
    }

    section("Models")
    s.models.let { m ->
      line("providers", m.providers.size.takeIf { it > 0 }?.toString() ?: "none")
      for (p in m.providers) {
        // Only the host of each base URL is shown, and the model count is omitted when null.
        appendLine("- ${p.kind} ${host(p.baseUrl)}${p.listedModels?.let { " ($it models listed)" } ?: ""}")
      }
      line("main", m.main?.let { role(it) } ?: "not set")
      line("vision", m.vision?.let { role(it) } ?: "off")
      line("light", m.light?.let { role(it) } ?: "off")
      line("ChatGPT sign-in", yes(m.chatGptSignedIn))
      /** Only the newest failure; its detail is cut to 200 characters. */
      m.chatGptLastFailure?.let { f ->
        line("ChatGPT last sign-in failure",
          "${ago(s.generatedAtMs - f.atMs)}: ${f.kind}${f.code?.let { " (code $it)" } ?: ""}${f.detail.takeIf { it.isNotBlank() }?.let { " — ${it.take(200)}" } ?: ""}")
      }
      // Same format as the ChatGPT line: a null code and a blank detail are both left out.
      m.accountLastFailure?.let { f ->
        line("account last sign-in failure",
          "${ago(s.generatedAtMs - f.atMs)}: ${f.kind}${f.code?.let { " (code $it)" } ?: ""}${f.detail.takeIf { it.isNotBlank() }?.let { " — ${it.take(200)}" } ?: ""}")
      }
    }

    // Speech is the only section that is skipped entirely when its data is absent.
    s.speech?.let { sp ->
      section("Speech")
      line("speech to text", sp.choice)
      // When no built-in recognizer is available, the on-device and silent flags are not shown.
      line("built-in recognition", if (!sp.systemAvailable) "none"
        else "present" + (if (sp.onDevice) ", on-device" else "") + (if (sp.silent) ", marked no response" else ""))
      sp.remembered?.let { line("recognition service used", it) }
      line("recognition services", sp.services.size.takeIf { it > 0 }?.toString() ?: "none")
      for (s2 in sp.services) appendLine("- $s2")
    }

    section("Recent runs")
    // An empty list prints one "none" row, and the loop then adds nothing.
    if (s.runs.isEmpty()) appendLine("none")
    for (r in s.runs) {
      // Example: a run 5 minutes old, outcome "done", 12 steps, no fail kind, verdict or model,
      // prints "- 5m ago: done, 12 steps".
      appendLine("- ${ago(s.generatedAtMs - r.startedAtMs)}: ${r.outcome}${r.failKind?.let { " ($it)" } ?: ""}" +
        "${r.judged?.let { ", judged $it" } ?: ""}, ${r.steps} steps${r.model?.takeIf { it.isNotBlank() }?.let { ", $it" } ?: ""}")
    }

    section("Update")
    line("last check", s.update.status)
    line("latest seen", s.update.latest ?: "none")
    // A null availability value prints "no".
    line("update available", s.update.available ?: "no")
  }.trimEnd() + "\n")

  private fun StringBuilder.phone(s: DiagnosticsSnapshot) {
    val p = s.phone
    val setup = s.setup
    // The derived setup view is computed once and reused for phase, marks, suspect step and
    // notification issue.
    val view = PhoneSetupFlow.view(setup)
    line("helper", shell(setup.status))
    line("helper restart", when (setup.restart) {
      HelperRestart.Wireless -> "wireless debugging (paired)"
      HelperRestart.UsbCommand -> "USB start command"
      HelperRestart.None -> "not set up"
    })
    line("setup", "phase=${view.phase}${view.current?.let { ", current=${it.form()}" }.orEmpty()}")
    // Each step prints its 1-based number and its mark; a step absent from the marks map prints
    // "null".
    line("steps", SetupStep.entries.joinToString(", ") { "${it.ordinal + 1} ${view.marks[it]}" })
    view.suspect?.let { line("suspect", "${it.step.form()}${if (it.unreadable) " (switch unreadable)" else ""}") }
    /** Steps the user confirmed, in step order. */
    line("confirmed by user", setup.confirmed.sortedBy { it.ordinal }.joinToString(", ") { it.form() }.ifEmpty { "none" })
    if (setup.accessibilitySkipped) line("accessibility step", "skipped")
    if (setup.repair) line("repair", "yes")
    line("developer options", onOff(setup.developerOptions))
    if (setup.developerSettingsMissing) line("developer options page", "missing")
    if (setup.wirelessMissing) line("wireless debugging setting", "missing")
    line("USB debugging", onOff(setup.usbDebugging))
    // A null setting means it could not be read.
    line("wireless debugging", p.wirelessDebuggingSetting?.let { onOff(it) } ?: "unreadable")
    line("accessibility", when (p.accessibility) {
      AccessibilityState.On -> "on (bound)"
      AccessibilityState.EnabledNotRunning -> "enabled, not bound"
      AccessibilityState.Off -> "off"
    })
    line("restricted settings", if (setup.restrictedSettings) "may block" else "no")
    line("pairing service", when (setup.discovery) {
      is PairingDiscovery.Found -> "found"
      PairingDiscovery.Searching -> "searching"
      PairingDiscovery.Idle -> "not found / not searching"
    })
    // A null connect record means no connect attempt in this session; scan counts appear only when
    // a scan ran.
    line("connect service", p.connect?.let {
      "cached ${it.cache}, property ${it.property}, mDNS ${it.mdns} candidates; " +
        (if (it.scanned) "scan: ${it.scanOpen} open, ${it.scanAdb} adb; " else "scan: not run; ") +
        "manual: ${if (it.manual) "yes" else "no"}; " +
        if (it.connected) "connected" else "none connected"
    } ?: "not tried in this session")
    line("notifications", if (setup.notificationsAllowed) "allowed" else "blocked")
    // The configured channel name is followed by each created channel's importance, or "not
    // created" when the map is empty.
    line("pairing channel", "${setup.pairingChannel} (${
      if (p.pairingChannels.isEmpty()) "not created"
      else p.pairingChannels.entries.joinToString(", ") { "${it.key}=${importance(it.value)}" }
    })")
    view.notifyIssue?.let { line("pairing notification issue", it.name) }
    line("attention channel", importance(p.attentionChannelImportance))
    line("Wi-Fi", when (p.wifiConnected) { true -> "connected"; false -> "not connected"; null -> "unknown" })
    // A blank error counts as none; longer text is cut to MAX_ERROR characters.
    line("last error", p.lastError?.takeIf { it.isNotBlank() }?.take(MAX_ERROR) ?: "none")
    line("adb key status", p.adbKey ?: "unknown")
    line("app copies", p.appCopies ?: "unknown")
    p.appsAfterTask?.let { line("apps after task", it) }
  }

  private fun StringBuilder.section(name: String) {
    // A blank line before each header separates sections.
    appendLine()
    appendLine("[$name]")
  }

  private fun StringBuilder.line(key: String, value: String) {
    appendLine("$key: $value")
  }

  private fun consent(r: RecoveryConsent, c: RecoveryCapability): String =
    "${if (r.wants(c)) "on" else "off by user"}, ${if (r.isApplied(c)) "applied" else "not applied"}"

  private fun capability(c: RecoveryCapability): String = when (c) {
    RecoveryCapability.Accessibility -> "auto accessibility"
    RecoveryCapability.BatteryWhitelist -> "battery whitelist"
    RecoveryCapability.RestoreAfterReboot -> "restore after reboot"
    RecoveryCapability.AutoWirelessDebugging -> "auto wireless debugging"
  }

  /**
   * Step numbers are 1-based, so ordinal 0 prints as "1 <name>".
   */
  private fun SetupStep.form(): String = "${ordinal + 1} ${name}"

  private fun shell(s: BuiltinShellStatus): String = when (s) {
    is BuiltinShellStatus.Failed -> "Failed (reason=${s.reason}, fix=${s.fix})"
    else -> s.toString()
  }

  private fun role(r: DiagnosticsSnapshot.RoleModel) = "${r.model} @ ${host(r.baseUrl)}"

  /** Only the host of a URL survives. */
  fun host(url: String): String = runCatching { URI(url.trim()).host }.getOrNull()
    ?.takeIf { it.isNotBlank() } ?: "(unparsed host)"

  private fun yes(b: Boolean) = if (b) "yes" else "no"

  private fun onOff(b: Boolean) = if (b) "on" else "off"

  /** Maps a notification channel importance to a word. */
  private fun importance(i: Int?): String = when (i) {
    // A null importance means the channel does not exist.
    null -> "not created"
    NotificationManager.IMPORTANCE_NONE -> "off"
    NotificationManager.IMPORTANCE_MIN -> "min"
    NotificationManager.IMPORTANCE_LOW -> "low"
    NotificationManager.IMPORTANCE_DEFAULT -> "default"
    // HIGH and MAX both print "high"; any other value, such as IMPORTANCE_UNSPECIFIED, prints as
    // its raw number.
    NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_MAX -> "high"
    else -> "$i"
  }

  /** Relative age: minutes, hours under two days, days beyond. */
  fun ago(ms: Long): String {
    // Integer division drops partial minutes, and negative spans from clock skew clamp to zero,
    // giving "just now".
    val m = (ms / 60_000).coerceAtLeast(0)
    return when {
      m < 1 -> "just now"
      m < 60 -> "${m}m ago"
      // Hours are used up to 47; 2,880 minutes is "2d ago", and 4,000 minutes is still "2d ago".
      m < 60 * 48 -> "${m / 60}h ago"
      else -> "${m / (60 * 24)}d ago"
    }
  }

  private val IP = Regex("""\b\d{1,3}(\.\d{1,3}){3}\b(:\d{1,5})?""")
  /**
   * Matches either five to eight colon-separated hex groups or a "::" compressed form, with an
   * optional zone suffix, brackets and port.
   */
  private val IPV6 = Regex("""\[?(?:\b(?:[0-9A-Fa-f]{1,4}:){4,7}[0-9A-Fa-f]{1,4}\b|[0-9A-Fa-f]{0,4}::[0-9A-Fa-f:]*[0-9A-Fa-f])(?:%\w+)?\]?(:\d{1,5})?""")
  private val PORT = Regex("""(?i)\bport\s*[=:]?\s*\d{2,5}\b""")
  private val EMAIL = Regex("""[A-Za-z0-9._%+\-]+@[A-Za-z0-9.\-]+\.[A-Za-z]{2,}""")
  /**
   * Group 1 keeps the key name and group 2 keeps the separator, so "Token: abc123" becomes "Token:
   * ***"; names must stand as whole words, so "monkey=1" is untouched.
   */
  private val SECRET_PAIR = Regex("""(?i)\b(api[_-]?key|key|token|secret|password|passwd|authorization|cookie)\b(\s*[=:]\s*)\S+""")
}
