/*
 * Holds the fixed catalogue of provider presets and two ways to pick one from a user-entered base
 * URL. forBaseUrl needs an exact match apart from trailing slashes, while forHost matches on host
 * alone, skipping self-hosted and empty-URL entries, and settles several presets on one host by
 * counting path segments that agree position by position through pathOverlap. The custom template
 * has an empty base URL, so neither lookup ever returns it; the custom property reads it from the
 * end of the list instead.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.PromptCaching
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ProviderPresets {

    /**
     * Every preset gets tool calls; the defaults are no vision, a 64,000-token context and
     * implicit caching, so each entry only overrides what differs.
     */
    private fun caps(
        vision: Boolean = false,
        context: Int = 64_000,
        caching: PromptCaching = PromptCaching.Implicit,
    ) = Capabilities(
        toolCalls = true, vision = vision, contextTokens = context,
        promptCaching = caching,
    )

    /**
     * Order is load-bearing: both lookups return the earliest entry on ties, and custom reads the
     * last element, so the empty-URL template must stay last. The two open.bigmodel.cn entries
     * share a host and are told apart only by forHost's path scoring.
     */
    val all: List<ProviderPreset> = listOf(
        // ── Chinese vendors ──
        ProviderPreset("DeepSeek", ProviderConfig.Kind.OpenAiCompat,
            "https://api.deepseek.com", caps(context = 1_000_000),
            familyTokens = listOf("deepseek"),
            reasoningLevels = listOf("none", "medium", "high", "max")),
        ProviderPreset("通义千问", ProviderConfig.Kind.OpenAiCompat,
            "https://dashscope.aliyuncs.com/compatible-mode/v1", caps(caching = PromptCaching.Explicit),
            familyTokens = listOf("qwen")),
        ProviderPreset("Kimi", ProviderConfig.Kind.OpenAiCompat,
            "https://api.moonshot.cn/v1", caps(),
            familyTokens = listOf("kimi", "moonshot")),
        ProviderPreset("智谱", ProviderConfig.Kind.OpenAiCompat,
            "https://open.bigmodel.cn/api/paas/v4", caps(),
            familyTokens = listOf("glm")),
        ProviderPreset("智谱 Coding Plan", ProviderConfig.Kind.OpenAiCompat,
            "https://open.bigmodel.cn/api/coding/paas/v4", caps(),
            familyTokens = listOf("glm")),
        ProviderPreset("硅基流动", ProviderConfig.Kind.OpenAiCompat,
            "https://api.siliconflow.cn/v1", caps()),
        ProviderPreset("火山方舟", ProviderConfig.Kind.OpenAiCompat,
            "https://ark.cn-beijing.volces.com/api/v3", caps(vision = true, context = 128_000),
            familyTokens = listOf("doubao")),
        ProviderPreset("MiniMax", ProviderConfig.Kind.OpenAiCompat,
            "https://api.minimax.cn/v1", caps(vision = true, context = 200_000),
            familyTokens = listOf("minimax")),
        ProviderPreset("阶跃星辰", ProviderConfig.Kind.OpenAiCompat,
            "https://api.stepfun.com/v1", caps(),
            familyTokens = listOf("step")),
        ProviderPreset("腾讯混元", ProviderConfig.Kind.OpenAiCompat,
            "https://tokenhub.tencentmaas.com/v1", caps(context = 256_000),
            familyTokens = listOf("hunyuan")),
        ProviderPreset("百度千帆", ProviderConfig.Kind.OpenAiCompat,
            "https://qianfan.baidubce.com/v2", caps(),
            familyTokens = listOf("ernie")),
        // ── International / infrastructure ──
        ProviderPreset("OpenRouter", ProviderConfig.Kind.OpenAiCompat,
            "https://openrouter.ai/api/v1", caps()),
        ProviderPreset("OpenCode Go", ProviderConfig.Kind.OpenAiCompat,
            // Sticky-session header the upstream expects.
            "https://opencode.ai/zen/go/v1", caps(), sessionHeader = "x-opencode-session"),
        // Native protocols.
        ProviderPreset("Anthropic", ProviderConfig.Kind.Anthropic,
            "https://api.anthropic.com", caps(vision = true, context = 200_000),
            familyTokens = listOf("claude")),
        ProviderPreset("Gemini", ProviderConfig.Kind.Gemini,
            "https://generativelanguage.googleapis.com", caps(vision = true, context = 128_000),
            familyTokens = listOf("gemini")),
        ProviderPreset("OpenAI", ProviderConfig.Kind.OpenAiResponses,
            "https://api.openai.com/v1", caps(vision = true, context = 400_000),
            familyTokens = listOf("gpt")),
        ProviderPreset("xAI", ProviderConfig.Kind.OpenAiCompat,
            "https://api.x.ai/v1", caps(vision = true, context = 256_000),
            familyTokens = listOf("grok")),
        ProviderPreset("Mistral", ProviderConfig.Kind.OpenAiCompat,
            "https://api.mistral.ai/v1", caps(vision = true, context = 128_000),
            familyTokens = listOf("mistral")),
        ProviderPreset("Groq", ProviderConfig.Kind.OpenAiCompat,
            "https://api.groq.com/openai/v1", caps(context = 128_000)),
        // ── Local servers — selfHosted: excluded from host matching ──
        ProviderPreset("Ollama", ProviderConfig.Kind.OpenAiCompat,
            "http://127.0.0.1:11434/v1", caps(), selfHosted = true),
        ProviderPreset("LM Studio", ProviderConfig.Kind.OpenAiCompat,
            "http://127.0.0.1:1234/v1", caps(), selfHosted = true),
        // ── Custom ──
        ProviderPreset("自定义", ProviderConfig.Kind.OpenAiCompat, "", caps()),
    )

    /**
     * The preset whose non-empty baseUrl equals [url], ignoring trailing slashes;
     * null when none does.
     */
    fun forBaseUrl(url: String): ProviderPreset? =
        all.firstOrNull { it.baseUrl.isNotEmpty() && url.trimEnd('/') == it.baseUrl.trimEnd('/') }

    /**
     * Among the non-self-hosted presets on the same host as [url], the one whose
     * path segments overlap the URL's the most (first one on ties). Null when the
     * URL doesn't parse or no preset shares its host.
     */
    fun forHost(url: String): ProviderPreset? {
        // Trimming keeps surrounding whitespace from making the parse below fail.
        val input = url.trim()
        // The parse needs an http or https scheme, so a bare host such as "api.example.com" yields
        // null here.
        val inputHost = input.toHttpUrlOrNull()?.host ?: return null

        // An entry whose own baseUrl fails to parse gets a null host and drops out, because
        // inputHost is never null at this point.
        val hostCandidates = all.filter {
            !it.selfHosted && it.baseUrl.isNotEmpty() &&
                it.baseUrl.toHttpUrlOrNull()?.host == inputHost
        }
        // With no candidates this is null and the method returns null; with exactly one, that one
        // wins without scoring.
        var match = hostCandidates.firstOrNull()
        if (hostCandidates.size > 1) {
            // Scoring starts from the first candidate, and the strict comparison below keeps the
            // earlier entry when scores tie.
            var best = pathOverlap(hostCandidates[0].baseUrl, input)
            for (candidate in hostCandidates.drop(1)) {
                // For input ".../api/coding/paas/v4/", the general path [api, paas, v4] scores 1
                // (only "api" lines up), while [api, coding, paas, v4] scores 4, so the
                // coding-plan entry wins.
                val score = pathOverlap(candidate.baseUrl, input)
                if (score > best) { match = candidate; best = score }
            }
        }
        return match
    }

    /** Number of positions where the preset's and the input's non-blank path segments agree. */
    private fun pathOverlap(presetUrl: String, inputUrl: String): Int {
        // An unparseable URL scores 0, and dropping blank segments keeps the empty segment that a
        // trailing slash leaves from counting.
        val presetSegs = presetUrl.trimEnd('/').toHttpUrlOrNull()?.pathSegments?.filter { it.isNotBlank() } ?: return 0
        val inputSegs = inputUrl.trim().toHttpUrlOrNull()?.pathSegments?.filter { it.isNotBlank() } ?: return 0
        // Comparison is by position over the preset's segments: input segments beyond the preset's
        // length are ignored, a shorter input compares against null and misses, and the same
        // segments at shifted positions do not count.
        return presetSegs.indices.count { presetSegs[it] == inputSegs.getOrNull(it) }
    }

    /** The custom template (always the last entry). */
    val custom: ProviderPreset
        get() = all.last()
}
