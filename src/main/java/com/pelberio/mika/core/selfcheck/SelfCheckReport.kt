/*
 * Turns a self-check state into a plain-text report and builds a pre-filled issue link from device
 * facts. render writes a header, device lines, a status summary and one line per result via line
 * and label, then passes the finished text through the caller's sanitize function once. issueUrl
 * appends the template name and a percent-encoded title from issueTitle to the given new-issue
 * address. No state is kept between calls.
 */
package com.pelberio.mika.core.selfcheck

import java.net.URLEncoder
import java.util.Locale

/**
 * Pure formatting of self-check results.
 *
 * - [render] + [line] for the clipboard / "share report" output.
 * - [issueTitle] + [issueUrl] for the "report incompatibility" link, which seeds only the
 *   `device-report` issue-template title; the full report is not put in the URL.
 *
 * Pure / no Android dependency.
 */
object SelfCheckReport {
    const val ISSUE_TEMPLATE = "device-report.yml"
    const val HEADER = "Mika self-check"
    /**
     * oneLine cuts longer details to MAX_DETAIL - 1 characters plus an ellipsis, so a shown detail
     * is at most 200 characters.
     */
    private const val MAX_DETAIL = 200

    /**
     * sanitize sees the whole report, header included, after trailing whitespace is trimmed and
     * exactly one newline is added.
     */
    fun render(state: SelfCheckState, sanitize: (String) -> String = { it }): String = buildString {
        val facts = state.facts
        val appVersion = facts?.appVersion ?: "?"
        val appBuild = facts?.appBuild ?: "?"
        appendLine("$HEADER $appVersion (build $appBuild)")
        if (facts != null) {
            val model = facts.modelName
            val android = facts.androidRelease
            val sdk = facts.sdk
            // Only the first ABI is reported; an empty list gives "unknown ABI".
            val abi = facts.abis.firstOrNull() ?: "unknown ABI"
            appendLine("Device: $model, Android $android (SDK $sdk), $abi, RAM ${formatGigabytes(facts.ramBytes)}, ${facts.screenWidth}x${facts.screenHeight}")
            val wdLabel = when (facts.wirelessDebugging) {
                true -> "present"
                false -> "missing"
                null -> "unknown"
            }
            appendLine("Wireless debugging: $wdLabel")
            // When this fact is null the line is left out, whereas unknown wireless debugging
            // still prints "unknown".
            facts.developerOptionsPage?.let { appendLine("Developer options page: ${if (it) "present" else "missing"}") }
            if (facts.phoneControlUnavailable) appendLine("Phone control: unavailable in this environment")
        } else {
            appendLine("Device: unknown")
        }
        appendLine(summary(state))
        // The blank line separates the summary from the per-check lines.
        appendLine()
        state.results.forEach { appendLine(line(it)) }
    }.let { sanitize(it.trimEnd() + "\n") }

    /** `<number> <key>: <STATUS> — <detail>`; the detail part is omitted when empty. */
    fun line(r: CheckResult): String {
        val detail = oneLine(r.detail)
        val tail = if (detail.isEmpty()) "" else " — $detail"
        return "${r.check.number} ${r.check.key}: ${label(r.status)}$tail"
    }

    fun label(s: CheckStatus): String = when (s) {
        CheckStatus.Pending -> "PENDING"
        CheckStatus.Running -> "RUNNING"
        CheckStatus.Pass -> "PASS"
        CheckStatus.Partial -> "PARTIAL"
        CheckStatus.Fail -> "FAIL"
        CheckStatus.Skipped -> "SKIPPED"
    }

    private fun summary(s: SelfCheckState): String {
        // Statuses with no results are absent from the map, so count2 reads them as 0; Pending and
        // Running are counted but never printed.
        val c = s.results.groupingBy { it.status }.eachCount()
        val base = "${c.count2(CheckStatus.Pass)} pass, ${c.count2(CheckStatus.Partial)} partial, " +
            "${c.count2(CheckStatus.Fail)} fail, ${c.count2(CheckStatus.Skipped)} skipped"
        // Adding 500 rounds to the nearest second: 1499 ms gives 1 s and 1500 ms gives 2 s.
        val seconds = (s.elapsedMs + 500) / 1000
        return if (s.phase == SelfCheckState.Phase.Cancelled) {
            "Result: cancelled after $seconds s; $base"
        } else {
            "Result: $base in $seconds s"
        }
    }

    private fun Map<CheckStatus, Int>.count2(status: CheckStatus): Int = get(status) ?: 0

    private fun oneLine(s: String): String {
        // Any run of whitespace, newlines included, becomes one space, so "a\n  b " becomes "a b".
        val collapsed = s.replace(Regex("\\s+"), " ").trim()
        return if (collapsed.length > MAX_DETAIL) collapsed.take(MAX_DETAIL - 1) + "…" else collapsed
    }

    private fun formatGigabytes(bytes: Long): String {
        if (bytes <= 0) return "unknown"
        // Divides by 2^30, so 4294967296 bytes prints "4.0 GB"; Locale.ROOT keeps a dot as the
        // decimal separator on every device locale.
        val gb = bytes / 1_073_741_824.0
        return String.format(Locale.ROOT, "%.1f GB", gb)
    }

    /** The pre-filled issue title for the "report incompatibility" link (`[兼容性]` prefix). */
    fun issueTitle(f: DeviceFacts?): String {
        if (f == null) return "[兼容性]"
        // The outer trim drops the trailing space when the trimmed model is empty.
        return "[兼容性] Android ${f.androidRelease} ${f.model.trim()}".trim()
    }

    fun issueUrl(newIssue: String, f: DeviceFacts?): String =
        newIssue + "?template=" + ISSUE_TEMPLATE + "&title=" + encode(issueTitle(f))

    private fun encode(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
