package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.chatgpt.SignInFailure
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.oauth.AccountSignInException
import com.pelberio.mika.core.oauth.AccountSignInFailure
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.voice.SpeechChoice
import androidx.compose.ui.graphics.vector.ImageVector

/** Copy for the model pages. */
object ModelsCopy {
    /** The name of a model role. */
    fun roleName(role: ModelRole): String = tr(
        when (role) {
            ModelRole.Main -> R.string.role_main
            ModelRole.Vision -> R.string.role_vision
            ModelRole.Light -> R.string.role_light
        },
    )

    /** Why a ChatGPT sign-in failed, with the issuer's error code when it gave one. */
    fun chatGptFailure(reason: SignInFailure, code: String?): String = withCode(
        tr(
            when (reason) {
                SignInFailure.TimedOut -> R.string.signin_failed_timed_out
                SignInFailure.Network -> R.string.signin_failed_network
                SignInFailure.Denied -> R.string.signin_failed_denied
                SignInFailure.Rejected -> R.string.signin_failed_rejected
                SignInFailure.BadCallback -> R.string.signin_failed_callback
                SignInFailure.IdToken -> R.string.signin_failed_id_token
                SignInFailure.NoPlanScope -> R.string.signin_failed_no_plan
            },
        ),
        code,
    )

    /** Why an xAI or OpenRouter sign-in failed. */
    fun accountFailure(e: AccountSignInException): String = withCode(
        tr(
            when (e.reason) {
                AccountSignInFailure.Expired -> R.string.signin_failed_expired
                AccountSignInFailure.Denied -> R.string.signin_failed_denied
                AccountSignInFailure.Rejected -> R.string.signin_failed_rejected
                AccountSignInFailure.Network -> R.string.signin_failed_network
                AccountSignInFailure.TimedOut -> R.string.signin_failed_timed_out
                AccountSignInFailure.BadIssuer -> R.string.signin_failed_issuer
                AccountSignInFailure.NoSubscription -> R.string.signin_failed_no_plan
            },
        ),
        e.code,
    )

    val TITLE: String get() = tr(R.string.models_title)
    val PROVIDERS: String get() = tr(R.string.models_providers)
    val ROLES: String get() = tr(R.string.models_roles)
    val ADD_PROVIDER: String get() = tr(R.string.models_add_provider)
    val KEY_GROUP: String get() = tr(R.string.models_key_group)
    val KEY_NOTE: String get() = tr(R.string.models_key_note)
    val UNVERIFIED: String get() = tr(R.string.models_unverified)
    val USAGE: String get() = tr(R.string.models_usage)
    val MODEL_NAME: String get() = tr(R.string.models_model_name)
    val USE: String get() = tr(R.string.models_use)
    val IN_USE: String get() = tr(R.string.models_in_use)
    val PICK_FROM: String get() = tr(R.string.models_pick_from)
    val FILTER_HINT: String get() = tr(R.string.models_filter_hint)
    val LISTING: String get() = tr(R.string.models_listing)
    val LIST_FAILED: String get() = tr(R.string.models_list_failed)
    val NO_MATCH: String get() = tr(R.string.no_matching_models)
    val ROLE_EMPTY: String get() = tr(R.string.models_role_empty)
    val PICKER_NOTE: String get() = tr(R.string.models_picker_note)
    val SEES_IMAGES: String get() = tr(R.string.models_sees_images)
    val CONNECTION: String get() = tr(R.string.models_connection)
    val CONNECTED: String get() = tr(R.string.models_connected)
    val MODELS: String get() = tr(R.string.models_models)
    val MODELS_NOTE: String get() = tr(R.string.models_models_note)
    val REFRESH: String get() = tr(R.string.models_refresh)
    val RETEST: String get() = tr(R.string.models_retest)
    val UNTESTED_NOTE: String get() = tr(R.string.models_untested_note)
    val NO_LIST_NOTE: String get() = tr(R.string.models_no_list_note)
    val NOT_LISTED: String get() = tr(R.string.models_not_listed)
    val STATUS: String get() = tr(R.string.models_status)
    val STATUS_FAILED: String get() = tr(R.string.models_status_failed)
    val STATUS_SIGNED_IN: String get() = tr(R.string.models_status_signed_in)
    val CHECKING: String get() = tr(R.string.models_checking)
    val KIND: String get() = tr(R.string.models_kind)
    val BASE_URL: String get() = tr(R.string.models_base_url)
    val KEY_SAVED: String get() = tr(R.string.models_key_saved)
    val KEY_NONE: String get() = tr(R.string.models_key_none)
    val CHANGE: String get() = tr(R.string.models_change)
    val NEW_KEY_HINT: String get() = tr(R.string.models_new_key_hint)
    val DELETE: String get() = tr(R.string.models_delete)
    val DELETE_CONFIRM: String get() = tr(R.string.models_delete_confirm)
    val ChangeKey: String get() = tr(R.string.models_change_key)
    val Confirm: String get() = tr(R.string.confirm_ok)
    val Cancel: String get() = tr(R.string.cancel)
    val Delete: String get() = tr(R.string.confirm_delete)
    val SET_MAIN: String get() = tr(R.string.models_set_main)
    val SET_MAIN_NOTE: String get() = tr(R.string.models_set_main_note)
    val SIGN_IN_GROUP: String get() = tr(R.string.models_sign_in_group)
    val SIGN_IN_BUSY: String get() = tr(R.string.models_sign_in_busy)
    val SIGN_IN_RUNNING: String get() = tr(R.string.models_sign_in_running)
    val SIGN_IN_USE_KEY: String get() = tr(R.string.models_sign_in_use_key)
    val SIGN_OUT_NOTE: String get() = tr(R.string.models_sign_out_note)
    val CHATGPT_ACCOUNT: String get() = tr(R.string.models_account)
    val CHATGPT_CONTINUE: String get() = tr(R.string.models_chatgpt_continue)
    val CHATGPT_WAITING: String get() = tr(R.string.models_chatgpt_waiting)
    val CHATGPT_MANAGE_USAGE: String get() = tr(R.string.models_chatgpt_manage_usage)
    val CHATGPT_PLAN_NOTE: String get() = tr(R.string.models_chatgpt_plan_note)
    val CHATGPT_SIGNED_IN: String get() = tr(R.string.models_signed_in)
    val CHATGPT_SIGNED_OUT: String get() = tr(R.string.models_signed_out)
    val CHATGPT_SIGNED_OUT_NOTE: String get() = tr(R.string.models_chatgpt_signed_out_note)
    val CHATGPT_SIGN_OUT: String get() = tr(R.string.models_sign_out)
    val CHATGPT_REVOKE_UNCONFIRMED: String get() = tr(R.string.models_chatgpt_revoke_unconfirmed)
    val XAI_403_NOTE: String get() = tr(R.string.models_xai_403_note)
    val XAI_CODE_TITLE: String get() = tr(R.string.models_xai_code_title)
    val XAI_CODE_BODY: String get() = tr(R.string.models_xai_code_body)
    val XAI_CODE_COPY_REOPEN: String get() = tr(R.string.models_xai_code_copy_reopen)
    val XAI_CODE_WAITING: String get() = tr(R.string.models_xai_code_waiting)
    val SPEECH_LABEL: String get() = tr(R.string.role_speech)
    val SPEECH_ICON: ImageVector get() = MikaIcons.bell

    /** What a role card shows: the chosen value and a line under it. */
    data class RoleLine(
        val title: String,
        val unset: Boolean = false,
        val isModel: Boolean = false,
        val subtitle: String = "",
        val subtitleOk: Boolean = false,
    )

    fun roleIcon(role: ModelRole): ImageVector = when (role) {
        ModelRole.Main -> MikaIcons.spark
        ModelRole.Vision -> MikaIcons.scan
        ModelRole.Light -> MikaIcons.forward
    }

    fun roleLabel(role: ModelRole): String = roleName(role)

    /** What a role is for, under its name in the use-as sheet. */
    fun roleWhat(role: ModelRole): String = tr(
        when (role) {
            ModelRole.Main -> R.string.models_role_main_what
            ModelRole.Vision -> R.string.models_role_vision_what
            ModelRole.Light -> R.string.models_role_light_what
        },
    )

    fun roleHint(role: ModelRole): String = roleWhat(role)

    fun roleLine(ui: ModelSetupUi, role: ModelRole): RoleLine = when (val choice = ui.roles[role]) {
        null -> RoleLine(tr(R.string.settings_not_set), unset = true, subtitle = roleWhat(role))
        RoleChoice.Off -> RoleLine(tr(R.string.models_off), unset = true)
        RoleChoice.SameAsMain -> RoleLine(choiceTitle(choice), subtitle = ui.configFor(ModelRole.Main)?.model.orEmpty())
        is RoleChoice.Model -> ui.configFor(role)?.let { cfg ->
            val p = ui.providerOf(cfg)
            val verified = p != null && !p.untested(cfg.model)
            RoleLine(cfg.model, isModel = true, subtitle = p?.let(::providerName).orEmpty(), subtitleOk = verified)
        } ?: RoleLine(tr(R.string.settings_not_set), unset = true)
    }

    fun speechLine(ui: ModelSetupUi): RoleLine = when (val c = ui.speechChoice) {
        SpeechChoice.Auto -> RoleLine(tr(R.string.models_speech_auto))
        SpeechChoice.System -> RoleLine(tr(R.string.speech_system))
        SpeechChoice.Off -> RoleLine(tr(R.string.models_off), unset = true)
        is SpeechChoice.Doubao -> RoleLine(tr(R.string.speech_doubao_provider))
        is SpeechChoice.Provider -> RoleLine(
            c.model, isModel = true,
            subtitle = ui.providers.firstOrNull { it.id == c.providerId }?.let(::providerName).orEmpty(),
        )
    }

    fun choiceTitle(c: RoleChoice): String = when (c) {
        RoleChoice.SameAsMain -> tr(R.string.models_same_as_main)
        RoleChoice.Off -> tr(R.string.models_off)
        is RoleChoice.Model -> c.configId
    }

    fun choiceNote(role: ModelRole, c: RoleChoice): String? = when (c) {
        RoleChoice.SameAsMain -> tr(R.string.models_same_as_main_note)
        RoleChoice.Off -> if (role == ModelRole.Vision) tr(R.string.models_vision_off_note) else null
        is RoleChoice.Model -> null
    }

    fun providerName(p: Provider): String = p.name

    /** A provider row's second line: its roles, else how many models it lists. */
    fun providerLine(p: Provider, listing: ListState?, roles: List<ModelRole>): String = when {
        listing == ListState.Running -> LISTING
        listing is ListState.Failed -> LIST_FAILED
        roles.isNotEmpty() -> roles.joinToString(tr(R.string.list_sep)) { roleName(it) }
        else -> p.models?.let { tr(R.string.models_count, it.size) } ?: shortUrl(p.baseUrl)
    }

    fun kindLabel(kind: ProviderConfig.Kind): String = when (kind) {
        ProviderConfig.Kind.OpenAiCompat -> "OpenAI Chat Completions"
        ProviderConfig.Kind.OpenAiResponses -> "OpenAI Responses"
        ProviderConfig.Kind.ChatGpt -> "ChatGPT"
        ProviderConfig.Kind.Anthropic -> "Anthropic"
        ProviderConfig.Kind.Gemini -> "Gemini"
        ProviderConfig.Kind.Xai -> "xAI"
    }

    /** The address without its scheme or a trailing slash. */
    fun shortUrl(url: String): String = url.substringAfter("://").trimEnd('/')

    fun more(n: Int): String = tr(R.string.models_more, n)

    fun viewAll(n: Int): String = tr(R.string.models_view_all, n)

    fun allModelsTitle(provider: String): String = tr(R.string.models_all_title, provider)

    fun allModelsNote(n: Int): String = tr(R.string.models_all_note, n)

    fun useAsSubtitle(provider: String): String = tr(R.string.models_use_as_subtitle, provider)

    fun unverifiedNote(models: List<String>): String = tr(R.string.models_unverified_note, models.joinToString(tr(R.string.list_sep)))

    fun deleteTitle(provider: String): String = tr(R.string.models_delete_title, provider)

    fun deleteBody(roles: List<ModelRole>): String =
        if (roles.isEmpty()) tr(R.string.models_delete_body)
        else tr(R.string.models_delete_body_roles, roles.joinToString(tr(R.string.list_sep)) { roleName(it) })

    fun seesNote(option: ModelOption, visionRole: Boolean): String = tr(
        when {
            visionRole -> R.string.models_sees_note_role
            option.visionOverride != null -> R.string.models_sees_note_user
            else -> R.string.models_sees_note_listed
        },
    )

    fun codeValid(minutes: Int): String = tr(R.string.models_code_valid, minutes)

    fun accountManage(kind: SignInKind): String = tr(R.string.models_account_manage, kind.label)

    fun accountNote(kind: SignInKind, signedIn: Boolean): String =
        if (signedIn) tr(R.string.models_account_note_in, kind.label) else tr(R.string.models_account_note_out, kind.label)

    fun signInStart(kind: SignInKind): String = tr(R.string.models_sign_in_start, kind.label)

    fun signInTitle(kind: SignInKind): String = tr(R.string.models_sign_in_title, kind.label)

    fun signInWaiting(kind: SignInKind): String = tr(R.string.models_sign_in_waiting, kind.label)

    fun signInRowLine(kind: SignInKind): String = tr(
        when (kind) {
            SignInKind.ChatGpt -> R.string.models_sign_in_line_chatgpt
            SignInKind.Xai -> R.string.models_sign_in_line_xai
            SignInKind.OpenRouter -> R.string.models_sign_in_line_openrouter
        },
    )

    fun signInBody(kind: SignInKind): String = tr(
        when (kind) {
            SignInKind.ChatGpt -> R.string.models_sign_in_body_chatgpt
            SignInKind.Xai -> R.string.models_sign_in_body_xai
            SignInKind.OpenRouter -> R.string.models_sign_in_body_openrouter
        },
    )

    /** A warning about using the subscription outside its own apps, where there is one. */
    fun signInRisk(kind: SignInKind): String? = when (kind) {
        SignInKind.ChatGpt, SignInKind.Xai -> tr(R.string.models_sign_in_risk)
        SignInKind.OpenRouter -> null
    }

    fun signInInfo(kind: SignInKind): String? = when (kind) {
        SignInKind.OpenRouter -> tr(R.string.models_sign_in_info_openrouter)
        else -> null
    }

    private fun withCode(text: String, code: String?): String =
        if (code.isNullOrBlank()) text else tr(R.string.signin_failed_code, text, code)
}
