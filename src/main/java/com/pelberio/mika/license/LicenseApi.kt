/*
 * Wraps three JSON endpoints of a licence backend (order creation, order lookup and code
 * redemption) behind suspend functions that return ApiResult instead of throwing. Each public call
 * builds an OkHttp request under BASE and passes it to request, which runs it on the IO dispatcher
 * and hands back the status code and body text. Bodies with a 2xx status go to a parser
 * (parseOrder, or inline parsing in redeem), and other statuses go to parseError. Any exception
 * inside a call's try becomes a NETWORK error with status 0. All calls share one client and one
 * Json instance.
 */
package com.pelberio.mika.license

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 授权中心后端客户端：
 *   POST   /orders           body {product, install_id} → 订单 {id,out_trade_no,amount_fen,status,...}
 *   GET    /orders/:id_or_no                            → 同上
 *   POST   /license/redeem   body {code, install_id}     → {credential,plan,exp}
 *
 * 网络请求在 Dispatchers.IO 执行；错误统一通过 ApiResult 返回，不抛异常给上层。
 */
object LicenseApi {

    /** The licence site; the system property `mika.license.site` points it elsewhere (e.g. the stand-in in stubs/). */
    val SITE: String = System.getProperty("mika.license.site") ?: "https://license.example"
    /**
     * Computed once when the object initialises, so changing the system property later does not
     * move any endpoint.
     */
    val BASE = "$SITE/api/v1"

    /**
     * httpStatus is 0 for thrown exceptions. parseOrder always reports 200 for its errors,
     * whatever 2xx code actually arrived.
     */
    sealed interface ApiResult<out T> {
        data class Ok<T>(val value: T) : ApiResult<T>
        data class Err(val code: String, val message: String, val httpStatus: Int) : ApiResult<Nothing>
    }

    /**
     * Only id and outTradeNo are required when parsing. A missing amount_fen becomes 0, a missing
     * product or status becomes an empty string, and the licence fields and note stay null until
     * the server sends them.
     */
    data class Order(
        val id: String,
        val outTradeNo: String,
        val product: String,
        val amountFen: Int,
        val status: String,
        val licenseCode: String?,
        val licenseExp: Long?,
        val note: String?,
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    /** 收银台地址：https://.../app-pay.html?o=<out_trade_no> */
    fun appPayUrl(outTradeNo: String) = "$SITE/app-pay.html?o=$outTradeNo"

    /** 解析 {"error":{"code","message"}}；体不合法时回退到按 HTTP 状态码生成的错误。 */
    private fun parseError(body: String?, httpStatus: Int): ApiResult.Err {
        // runCatching turns a non-JSON or non-object body into null. For example, a 502 with an
        // HTML body ends up as code "HTTP_502" with the fallback message.
        val obj = body?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
        // The safe cast also sends the fallback path a body whose "error" is a string rather than
        // an object.
        val err = obj?.get("error") as? JsonObject
        val code = err?.get("code")?.jsonPrimitive?.contentOrNull ?: "HTTP_$httpStatus"
        val msg = err?.get("message")?.jsonPrimitive?.contentOrNull ?: "服务器返回异常（HTTP $httpStatus）"
        return ApiResult.Err(code, msg, httpStatus)
    }

    private suspend fun request(builder: Request.Builder): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            // Non-2xx responses do not throw here, and only I/O failures do. use closes the
            // response after the body is read, and a missing body becomes an empty string.
            client.newCall(builder.build()).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                Pair(resp.code, body)
            }
        }

    // POST /orders
    suspend fun createOrder(product: String, installId: String?): ApiResult<Order> {
        val body = buildJsonObject {
            put("product", product)
            // A null installId is written as JSON null, not left out of the body.
            put("install_id", installId)
        }.toString().toRequestBody("application/json".toMediaType())
        return try {
            val (code, text) = request(
                Request.Builder().url("$BASE/orders").post(body)
            )
            // A 2xx body is parsed as an order, and any other status goes to error parsing.
            if (code in 200..299) parseOrder(text) else parseError(text, code)
        } catch (e: Exception) {
            ApiResult.Err("NETWORK", e.message ?: "网络不可用", 0)
        }
    }

    // GET /orders/:id_or_no
    suspend fun getOrder(idOrOutTradeNo: String): ApiResult<Order> = try {
        val (code, text) = request(Request.Builder().url("$BASE/orders/$idOrOutTradeNo").get())
        if (code in 200..299) parseOrder(text) else parseError(text, code)
    } catch (e: Exception) {
        ApiResult.Err("NETWORK", e.message ?: "网络不可用", 0)
    }

    // POST /license/redeem → 凭证
    suspend fun redeem(code: String, installId: String): ApiResult<Triple<String, String, Long?>> {
        val body = buildJsonObject {
            put("code", code)
            put("install_id", installId)
        }.toString().toRequestBody("application/json".toMediaType())
        return try {
            val (status, text) = request(Request.Builder().url("$BASE/license/redeem").post(body))
            if (status in 200..299) {
                // A body that is not a JSON object throws here, and the catch below reports it
                // under the NETWORK code.
                val o = json.parseToJsonElement(text).jsonObject
                val credential = o["credential"]?.jsonPrimitive?.contentOrNull
                val plan = o["plan"]?.jsonPrimitive?.contentOrNull
                // exp is optional. longOrNull yields null when the field is absent or not an
                // integer.
                val exp = o["exp"]?.jsonPrimitive?.longOrNull
                // credential and plan must both be present for an Ok result.
                if (credential == null || plan == null) {
                    ApiResult.Err("BAD_RESPONSE", "服务器响应缺少凭证", status)
                } else {
                    ApiResult.Ok(Triple(credential, plan, exp))
                }
            } else {
                parseError(text, status)
            }
        } catch (e: Exception) {
            ApiResult.Err("NETWORK", e.message ?: "网络不可用", 0)
        }
    }

    private fun parseOrder(text: String): ApiResult<Order> {
        // getOrElse returns from parseOrder itself, so nothing below runs after a parse failure.
        val o = runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse {
            return ApiResult.Err("BAD_RESPONSE", "订单响应无法解析", 200)
        }
        val id = stringField(o, "id") ?: return ApiResult.Err("BAD_RESPONSE", "订单响应缺 id", 200)
        val outTradeNo = stringField(o, "out_trade_no")
            ?: return ApiResult.Err("BAD_RESPONSE", "订单响应缺订单号", 200)
        return ApiResult.Ok(
            Order(
                id = id,
                outTradeNo = outTradeNo,
                product = stringField(o, "product").orEmpty(),
                amountFen = o["amount_fen"]?.jsonPrimitive?.intOrNull ?: 0,
                status = stringField(o, "status").orEmpty(),
                licenseCode = stringField(o, "license_code"),
                licenseExp = o["license_exp"]?.jsonPrimitive?.longOrNull,
                note = stringField(o, "note"),
            ),
        )
    }

    /**
     * contentOrNull gives null for JSON null and the raw text for numbers, so "id": 42 becomes
     * "42". jsonPrimitive throws on an object or array, and that exception reaches the caller's
     * catch.
     */
    private fun stringField(o: JsonObject, key: String): String? =
        o[key]?.jsonPrimitive?.contentOrNull
}
