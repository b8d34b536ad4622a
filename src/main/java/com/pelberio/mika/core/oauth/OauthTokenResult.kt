/*
 * Outcome of an OAuth token request: Ok carries tokens, Rejected a server error code with a
 * terminal flag, and Failed a ModelError.
 */
package com.pelberio.mika.core.oauth

import com.pelberio.mika.core.model.ModelError

sealed interface OauthTokenResult {
    data class Ok(val tokens: OauthTokens) : OauthTokenResult

    /**
     * 伺服端明確拒絕：[code] 為回傳的錯誤代碼，[terminal] 表示此拒絕是否
     * 為終局狀態。
     */
    data class Rejected(val code: String, val terminal: Boolean) : OauthTokenResult

    data class Failed(val error: ModelError) : OauthTokenResult
}
