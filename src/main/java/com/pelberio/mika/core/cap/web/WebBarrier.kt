package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.ScreenCheck
import com.pelberio.mika.core.uistate.ScreenDiagnosis
import com.pelberio.mika.core.uistate.ScreenFacts

/** A web page's facts for the barrier check: the screen's, the HTTP status, its frames and the host it should be on. */
data class WebFacts(
    val screen: ScreenFacts,
    val httpErrorStatus: Int?,
    val childFrameUrls: List<String>,
    val expectedHost: String?,
)

/** What stands between the agent and a page: a sign-in, a check, an error. */
object WebBarrier {
    fun classify(facts: WebFacts): ScreenCheck = ScreenDiagnosis.classify(facts.screen)

    private val RISK = listOf(
        "captcha" to Regex("captcha|recaptcha|hcaptcha|turnstile", RegexOption.IGNORE_CASE),
        "verify" to Regex("\"(verify|verification)_?(code|required|needed)\"|risk[_ ]?control|security[_ ]check", RegexOption.IGNORE_CASE),
        "rate_limited" to Regex("too many requests|rate[_ ]?limit", RegexOption.IGNORE_CASE),
        "login_required" to Regex("\"(need|require)s?_?login\"|not logged in|login required", RegexOption.IGNORE_CASE),
    )

    /** The kind of risk control an API response body speaks of, or null when it reads as data. */
    fun apiRisk(body: String): String? = RISK.firstOrNull { it.second.containsMatchIn(body) }?.first
}
