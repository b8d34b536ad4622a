package com.pelberio.mika.core.oauth

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** A subscription account connection (xAI), stored encrypted as the provider's key ([toJson]). */
data class AccountSession(
    val provider: String,
    val sub: String,
    val email: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMs: Long,
    val scopes: List<String>,
    /** The issuer's API base for model calls; blank keeps the provider's. */
    val apiBase: String,
    val clientId: String,
    val issuer: String,
    val tokenUrl: String,
) {
    /** Who is signed in, for the account row. */
    val label: String get() = email.ifBlank { sub }

    /** Signed out keeps who it was and drops the tokens. */
    val signedIn: Boolean get() = accessToken.isNotEmpty() || refreshToken.isNotEmpty()

    fun signedOut(): AccountSession = copy(accessToken = "", refreshToken = "", expiresAtMs = 0)

    fun toJson(): String = buildJsonObject {
        put("provider", provider)
        put("sub", sub)
        put("email", email)
        put("accessToken", accessToken)
        put("refreshToken", refreshToken)
        put("expiresAtMs", expiresAtMs)
        putJsonArray("scopes") { scopes.forEach { add(it) } }
        put("apiBase", apiBase)
        put("clientId", clientId)
        put("issuer", issuer)
        put("tokenUrl", tokenUrl)
    }.toString()

    companion object {
        /** The stored session; null for no text or text that is not one. */
        fun fromJson(text: String?): AccountSession? = runCatching {
            val o = Json.parseToJsonElement(text!!).jsonObject
            fun s(k: String) = o.getValue(k).jsonPrimitive.content
            AccountSession(
                s("provider"), s("sub"), s("email"), s("accessToken"), s("refreshToken"),
                o.getValue("expiresAtMs").jsonPrimitive.long,
                o["scopes"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
                s("apiBase"), s("clientId"), s("issuer"), s("tokenUrl"),
            )
        }.getOrNull()
    }
}
