/*
 * Builds the speech-to-text option lists and turns a SpeechChoice plus the system recognizer's
 * state into a display summary. groups keeps only providers that Transcriber supports, and lists
 * only their speech-like model ids. summary switches on the choice. For Auto and System it tests
 * usable before available and shares systemSummary when the recognizer responds. Only
 * systemSummary with an on-device recognizer can set subOk to true.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Provider

/**
 * 语音转文字可用的选项。
 */
object SpeechOptions {

    /** 一个 provider 分组。models 是用 [Transcriber.looksLikeSpeech] 筛过的模型 id。 */
    data class Group(val provider: Provider, val models: List<String>)

    /** 只保留 [Transcriber.supports] 认可的 provider，每个 provider 下只列像语音模型的那些。 */
    fun groups(providers: List<Provider>): List<Group> =
        providers
            .filter { Transcriber.supports(it) }
            .map { p ->
                Group(p, (p.models ?: emptyList())
                    .filter { Transcriber.looksLikeSpeech(it) }
                    .map { it.id })
            }

    /** 一个选项的摘要。subOk 只在副标题表示可用的良好状态时为 true。 */
    data class Summary(val title: String, val sub: String?, val subOk: Boolean)

    /**
     * 把当前选择转成摘要。
     */
    fun summary(choice: SpeechChoice, system: SystemCapability, providers: List<Provider>): Summary = when (choice) {
        SpeechChoice.Off -> Summary(tr(R.string.models_off), null, false)
        /**
         * Auto differs from System only when no recognizer exists: it shows the not-set title with
         * no subtitle instead of a gone subtitle.
         */
        SpeechChoice.Auto -> when {
            // usable is tested before available, so the silent subtitle appears only when usable
            // is false but available is true.
            system.usable -> systemSummary(system)
            // 系统识别器在，但没有响应
            system.available -> Summary(tr(R.string.speech_system), tr(R.string.speech_system_silent), false)
            else -> Summary(tr(R.string.settings_not_set), null, false)
        }
        /**
         * For a missing recognizer, System keeps the system title and explains with the gone
         * subtitle.
         */
        SpeechChoice.System -> when {
            system.usable -> systemSummary(system)
            // 系统识别器在，但没有响应
            system.available -> Summary(tr(R.string.speech_system), tr(R.string.speech_system_silent), false)
            // 设备上没有系统识别器
            else -> Summary(tr(R.string.speech_system), tr(R.string.speech_system_gone), false)
        }
        is SpeechChoice.Provider -> providers.find { it.id == choice.providerId }
            ?.let { Summary(choice.model, it.name, false) }
            ?: Summary(tr(R.string.settings_not_set), null, false)
        is SpeechChoice.Doubao -> Summary(tr(R.string.speech_doubao_model), tr(R.string.speech_doubao_provider), false)
    }

    /**
     * subOk mirrors onDevice: on-device recognition gets the offline subtitle marked good,
     * otherwise the online subtitle with subOk false.
     */
    private fun systemSummary(system: SystemCapability): Summary = Summary(
        title = tr(R.string.speech_system),
        sub = tr(if (system.onDevice) R.string.speech_system_offline else R.string.speech_system_online),
        subOk = system.onDevice,
    )
}
