package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.chatgpt.SignInFailure
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.oauth.AccountSignInException
import com.pelberio.mika.core.oauth.AccountSignInFailure
import com.pelberio.mika.i18n.tr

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

    private fun withCode(text: String, code: String?): String =
        if (code.isNullOrBlank()) text else tr(R.string.signin_failed_code, text, code)
}
