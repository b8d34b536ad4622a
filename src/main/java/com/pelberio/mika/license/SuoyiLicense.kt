/*
 * Checks offline license codes. verify passes the built-in key to verifyWith. verifyWith
 * normalizes the code, splits it into two Base32 parts, checks the Ed25519 signature over the raw
 * payload bytes, and only then parses and validates the JSON. The outcome is a Verify value. No
 * state is shared, and the current time comes in as a parameter.
 */
package com.pelberio.mika.license

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 索易（SuoyiLicense）离线许可证校验。
 * wire format：SY1-<base32(payload)>.<base32(sig)>。
 * payload JSON 字段：product,plan(trial30|permanent),exp(unix|null),jti,note(可选)。
 * 公钥 32B base64（公钥 public，可公开）。纯离线，本脚不持私钥。
 */
object SuoyiLicense {

    /** 索易专用子集 Ed25519 公钥（base64 32B,public,可公开）。 */
    const val PUBLIC_KEY_B64: String = "LJsrgvYxI7b0SYbYORbmUJF/f7vXi6fCXSy42ZJsx/c="

    /** 索易 product 值，必须与 payload 中的 product 一致。 */
    const val PRODUCT = "suoyi"

    const val PLAN_TRIAL = "trial30"
    const val PLAN_PERMANENT = "permanent"

    sealed interface Verify {
        data class Ok(val payload: Payload) : Verify
        data class Expired(val payload: Payload) : Verify
        data object BadSignature : Verify
        /** 解码失败/字段缺失（防伪造/篡改 JSON） */
        data object BadFormat : Verify
    }

    /** 解析后的载荷（验签通过才返回，调用方可读取 plan/exp/jti/note） */
    data class Payload(
        val plan: String,
        val exp: Long?,
        val jti: String?,
        val note: String?,
    )

    /** 用内置公钥校验（生产入口） */
    fun verify(code: String, nowSec: Long = System.currentTimeMillis() / 1000): Verify =
        verifyWith(PUBLIC_KEY_B64, code, nowSec)

    /** 用指定公钥校验 */
    fun verifyWith(publicKeyB64: String, code: String, nowSec: Long): Verify {
        /**
         * Whitespace is removed and letters are upper-cased, so " sy1-ab cd.ef " becomes
         * "SY1-ABCD.EF" and the prefix test is effectively case-insensitive.
         */
        val trimmed = code.filterNot { it.isWhitespace() }.uppercase()
        if (!trimmed.startsWith("SY1-")) return Verify.BadFormat
        val parts = trimmed.removePrefix("SY1-").split(".")
        /**
         * A code with no dot or with several dots splits into other than two parts and is
         * rejected.
         */
        if (parts.size != 2) return Verify.BadFormat
        val payloadBytes = Base32.decode(parts[0]) ?: return Verify.BadFormat
        val sig = Base32.decode(parts[1]) ?: return Verify.BadFormat
        /**
         * An Ed25519 signature is 64 bytes, so any other length is rejected before verification.
         */
        if (sig.size != 64) return Verify.BadFormat
        val pub = runCatching { Base64.getDecoder().decode(publicKeyB64) }.getOrNull()
            ?: return Verify.BadFormat

        // 必须先验签，验签通过后才解析 JSON（防伪造/篡改 payload）
        if (!Ed25519.verify(pub, payloadBytes, sig)) return Verify.BadSignature

        val obj = runCatching { Json.parseToJsonElement(payloadBytes.decodeToString()).jsonObject }
            .getOrNull() ?: return Verify.BadFormat
        val prod = obj["product"]?.jsonPrimitive?.contentOrNull ?: return Verify.BadFormat
        if (prod != PRODUCT) return Verify.BadFormat

        val plan = obj["plan"]?.jsonPrimitive?.contentOrNull ?: return Verify.BadFormat
        if (plan != PLAN_TRIAL && plan != PLAN_PERMANENT) return Verify.BadFormat

        /**
         * A missing or non-integer exp gives null here.
         */
        val exp = obj["exp"]?.jsonPrimitive?.intOrNull?.toLong()
        /**
         * Together with the next check, exp is present for a trial plan and absent for a permanent
         * plan.
         */
        if (plan == PLAN_TRIAL && exp == null) return Verify.BadFormat
        if (plan == PLAN_PERMANENT && exp != null) return Verify.BadFormat

        val payload = Payload(
            plan,
            exp,
            obj["jti"]?.jsonPrimitive?.contentOrNull,
            obj["note"]?.jsonPrimitive?.contentOrNull,
        )
        /**
         * Expiry is inclusive, so exp 1000 with nowSec 1000 gives Expired. Expired still carries
         * the payload so callers can read its plan and jti.
         */
        if (exp != null && exp <= nowSec) return Verify.Expired(payload)
        return Verify.Ok(payload)
    }
}
