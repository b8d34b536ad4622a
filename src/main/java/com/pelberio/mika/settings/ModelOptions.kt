/*
 * Builds the selectable models for one provider from three sources: the upstream model list, the
 * user's saved configs and the model ids the user typed in. Missing capabilities are filled from
 * preset defaults, and the user's vision overrides are applied last. It then picks and ranks which
 * models can serve as the main chat model. Ranking puts own-family models first, then models whose
 * tool support was reported, then newer versions within the family. Label and image-visibility
 * helpers stand alone and take plain values.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ListedModel

/**
 * 模型能力选项的领域逻辑。合并列表给认不清的模型填保底能力；
 * 给下拉排序、排除非聊天模型、选默认主模型；按版本给主模型候选重排。纯逻辑可测。
 */
object ModelOptions {

    /** 名字里出现这些词打头的词段，就当作非聊天模型 */
    private val NON_CHAT_WORDS = listOf(
        "embed", "rerank", "tts", "whisper", "transcribe", "speech", "audio",
        "realtime", "image", "dall", "moderation", "ocr", "asr",
    )

    /**
     * 给模型列表填能力——列表没带的字段用保底。
     * base = 这套接口的保底能力（拿 baseUrl 查预设）；列表带回来的字段一律覆盖它。
     */
    fun merge(listed: List<ListedModel>, base: Capabilities): List<ModelOption> =
        listed.filter { it.usable }
            .map { m ->
                ModelOption(
                    id = m.id,
                    capabilities = base.copy(
                        toolCalls = m.toolCalls ?: base.toolCalls,
                        vision = m.vision ?: base.vision,
                        contextTokens = m.contextTokens ?: base.contextTokens,
                        reasoning = m.reasoning ?: base.reasoning,
                        recognized = false,
                    ),
                    toolCallsKnown = m.toolCalls != null,
                    visionKnown = m.vision != null,
                    contextKnown = m.contextTokens != null,
                    displayName = m.displayName,
                    chat = m.chat,
                )
            }
            .sortedBy { if (it.canBeMain) 0 else 1 }   // 能当主用的排上面

    /**
     * 主模型候选池：过滤掉不能当主用的和非聊天模型，再排序。
     *   ① 自家族优先（家族词见 [familyOf]）
     *   ② 工具能力已探明的优先
     *   ③ 自家族内版本新的优先（见 [ModelVersion]）
     */
    fun candidates(options: List<ModelOption>, familyTokens: List<String> = emptyList()): List<String> =
        options.filter { it.canBeMain && !looksNonChat(it) }
            .map { option -> Triple(option, inFamily(option, familyTokens), ModelVersion.of(option.id)) }
            .sortedWith(
                compareBy<Triple<ModelOption, Boolean, ModelVersion>>(
                    { if (it.second) 0 else 1 },
                    // 能力可证伪（探测到真值）的排前面
                    { if (it.first.toolCallsKnown) 0 else 1 },
                ).thenComparator { a, b ->
                    // 自家族的才比版本——跨家族版本不可比，上面两步已分出先后
                    if (a.second) ModelVersion.NEWEST_FIRST.compare(a.third, b.third) else 0
                },
            ).map { it.first.id }

    /** 默认主模型：[candidates] 首选；空表退到任何可当主用的，连可用模型都没有返回 null。 */
    fun defaultMain(options: List<ModelOption>, familyTokens: List<String> = emptyList()): String? =
        candidates(options, familyTokens).firstOrNull()
            ?: options.firstOrNull { it.canBeMain }?.id

    /**
     * 给定 baseUrl 反查预设拿“自家族”词。预设对不上（自定义接口）返回空 → 不分家族。
     */
    fun familyOf(baseUrl: String): List<String> =
        ProviderPresets.forBaseUrl(baseUrl.trim())?.familyTokens ?: emptyList()

    /**
     * With an empty token list this returns false for every option. Candidates then tie on the
     * family key, and the version comparator never runs because it only compares when the first
     * item is in-family.
     */
    private fun inFamily(o: ModelOption, tokens: List<String>): Boolean =
        tokens.any { token ->
            // id 或显示名含家族词（不分大小写）都算家族成员
            o.id.contains(token, true) || o.displayName.contains(token, true)
        }

    /**
     * [ModelOption.chat] 有值说明 provider 已告知是否聊天模型，信它。
     * 没有口信（chat == null）才走名字兜底。
     *
     * 命中规则：按非字母/数字切成词，词以禁词开头就判非聊天——能吃 `text-embedding-3-small` /
     * `gpt-4-audio-preview` 这类尾缀变体，又不会把含 asr 子串的词（pasr-good）误判。
     */
    fun looksNonChat(o: ModelOption): Boolean {
        // An explicit chat flag decides alone: chat = false makes this return true, and chat =
        // true returns false without looking at the id.
        o.chat?.let { return !it }
        // Only the lowercased id is split, not the display name. "text-embedding-3-small" yields
        // text, embedding, 3, small, and "embedding" starts with "embed". "pasr-good" yields pasr
        // and good, which match no word.
        val words = Regex("[^a-z0-9]+").split(o.id.lowercase())
        return words.any { word -> NON_CHAT_WORDS.any { word.startsWith(it) } }
    }

    /**
     * 上下文 token 紧凑标签：百万级余数不到 5% 显示整数 1M/2M，否则保留一位小数；
     * 千级能被 1024 整除按 1024 算，否则按 1000 四舍五入。
     */
    fun contextLabel(tokens: Int): String = when {
        // The remainder threshold is a fixed 50,000 whatever the millions count, so 1,040,000
        // gives "1M" and 2,000,000 gives "2M".
        tokens >= 1_000_000 && tokens % 1_000_000 < 50_000 -> "${tokens / 1_000_000}M"   // 允许 5% 浮动
        // A remainder of 50,000 or more falls here, so 1,500,000 gives "1.5M".
        tokens >= 1_000_000 -> String.format("%.1fM", tokens / 1_000_000.0)
        tokens >= 1_000 -> {
            // 131,072 divides by 1024 and gives "128K". 32,000 does not, so it rounds to (32,000 +
            // 500) / 1000 = 32, giving "32K". Values below 1000 print as plain digits.
            if (tokens % 1024 == 0) "${tokens / 1024}K"
            else "${(tokens + 500) / 1_000}K"   // 非 1024 整除按 1000 四舍五入
        }
        else -> tokens.toString()
    }

    /**
     * 解析"这个模型现在能不能看图"：用户明确说过的为准；否则用作视觉模型或已存为能看图即可。
     */
    fun seesImages(stored: Boolean, userSaid: Boolean?, usedForVision: Boolean): Boolean =
        userSaid ?: (usedForVision || stored)

    /**
     * 这家供应商该用哪套出厂能力——认得 baseUrl 的用预设范本，自定义接口用 custom 预设。
     */
    fun baseOf(p: Provider): Capabilities =
        (ProviderPresets.forBaseUrl(p.baseUrl) ?: ProviderPresets.custom).capabilities

    /**
     * 某供应商的模型选项：上游列表、用户配置和手填模型合并后，再套用用户对视觉的覆盖。
     */
    fun ofProvider(p: Provider, configs: List<ProviderConfig>): List<ModelOption> {
        // Overrides are applied after configs, so a user's vision choice beats both the config and
        // the listed capability. The override value is also kept in visionOverride.
        return listedOf(p, configs).map { o ->
            // 用户对视觉的手动设定覆盖能力值
            val b = p.visionOverrides[o.id]
            // A model with no override entry passes through unchanged.
            if (b != null) o.copy(capabilities = o.capabilities.copy(vision = b), visionOverride = b) else o
        }
    }

    /**
     * Ids do not repeat across the three groups, because each later group excludes ids already
     * present in the earlier ones.
     */
    private fun listedOf(p: Provider, configs: List<ProviderConfig>): List<ModelOption> {
        val mine = configs.filter { it.providerId == p.id }
        // If several configs name the same model for this provider, associateBy keeps the last
        // one.
        val byId = mine.associateBy { it.model }
        // 上游列表里的模型：有用户配置就用配置的能力
        val merged = merge(p.models.orEmpty(), baseOf(p)).map { o ->
            byId[o.id]?.let { o.copy(capabilities = it.capabilities) } ?: o
        }
        // 上游没列出但用户配置过的模型
        val fromConfigs = mine.filter { cfg -> merged.none { it.id == cfg.model } }.map { cfg ->
            ModelOption(
                id = cfg.model, capabilities = cfg.capabilities,
                toolCallsKnown = false, visionKnown = false, contextKnown = false,
                // 手填过的，或上游列表为空（非 null）时才可当主用
                canBeMain = cfg.model in p.typedModels || p.models?.isEmpty() == true,
            )
        }
        // 用户手填、前两类都没有的模型，用保底能力
        val typed = p.typedModels.filter { s -> merged.none { o -> o.id == s } && fromConfigs.none { o -> o.id == s } }
            .sorted().map { ModelOption(it, capabilities = baseOf(p), toolCallsKnown = false, visionKnown = false, contextKnown = false, canBeMain = true) }
        // Output order is upstream models (main-capable first), then config-only models in config
        // order, then typed-only models in alphabetical order.
        return merged + fromConfigs + typed
    }
}
