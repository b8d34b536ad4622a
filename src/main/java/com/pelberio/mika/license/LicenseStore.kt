/*
 * Keeps the app's license state. A credential string is encrypted with a KeyCipher, Base64-encoded
 * and stored in private SharedPreferences; each refresh decrypts it, runs SuoyiLicense.verify on
 * it and publishes the resulting LicenseStatus through the status flow. The verify result is
 * cached against the credential text, and statusNow turns an Active status into Expired by
 * checking its exp against the wall clock. redeem activates either a local SY1- token or a code
 * sent to LicenseApi, and saves a credential only after it verifies as Ok. buy records a pending
 * order number, which checkPendingOrder later polls and redeems once the order is paid_issued.
 */
package com.pelberio.mika.license

import android.content.Context
import android.content.SharedPreferences
import com.pelberio.mika.settings.KeyCipher
import com.pelberio.mika.settings.KeystoreKeyCipher
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 授权状态管理（单例）。
 *
 *  - 凭证保存在 SharedPreferences，**值用 Keystore 加密**。
 *  - 启动 / 每次激活时调用本地验签（[SuoyiLicense.verify]）→ 算出 [LicenseStatus]；
 *    验签结果缓存，[isActive] / [statusNow] 用当前时钟做墙钟补判，**无网络**。
 *  - 激活流程：输入激活码 → [redeem]；SY1- 直接本地验签，否则走在线核销。
 *  - 购买流程：[buy] 创建订单 → 返回收银台 URL；付完回 App 时可查 [checkPendingOrder]。
 */
class LicenseStore private constructor(context: Context) {

    /**
     * The application context is kept, so the process-wide instance does not hold on to whatever
     * Activity was passed to get.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The same alias backs both encrypt in saveCredential and decrypt in storedCredential, so a
     * stored value can only be read back through this cipher.
     */
    private val cipher: KeyCipher = KeystoreKeyCipher(ALIAS)

    val status: MutableStateFlow<LicenseStatus> = MutableStateFlow(LicenseStatus.Inactive)

    /**
     * cachedVerify is reused only while cachedCredential equals the credential just decrypted from
     * storage.
     */
    @Volatile private var cachedCredential: String? = null
    @Volatile private var cachedVerify: SuoyiLicense.Verify? = null

    /**
     * Runs refresh during construction, so status already matches storage when get returns.
     */
    init { refresh() }

    /** 安装标识（重装会变），核销与下单时带上。 */
    fun installId(): String {
        // The ID is generated once and then persisted, so later calls return the same value.
        prefs.getString(KEY_INSTALL_ID, null)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL_ID, fresh).apply()
        return fresh
    }

    private fun storedCredential(): String? {
        val b64 = prefs.getString(KEY_CREDENTIAL, null) ?: return null
        // A failed Base64 decode or decrypt yields null, the same as a missing key, and refresh
        // then reports Inactive.
        return runCatching {
            val enc = Base64.getDecoder().decode(b64)
            cipher.decrypt(enc).decodeToString()
        }.getOrNull()
    }

    private fun saveCredential(credential: String) {
        val enc = cipher.encrypt(credential.encodeToByteArray())
        prefs.edit().putString(KEY_CREDENTIAL, Base64.getEncoder().encodeToString(enc)).apply()
        // Clearing cachedVerify makes the following refresh fail its cache check and verify the
        // new credential. SharedPreferences apply updates the in-memory value at once, so that
        // refresh reads the new credential.
        cachedCredential = credential
        cachedVerify = null
        refresh()
    }

    /** 从存储里重新读凭证并验签，更新 [status]。 */
    fun refresh(): LicenseStatus {
        val cred = storedCredential()
        if (cred == null) {
            cachedCredential = null
            cachedVerify = null
            status.value = LicenseStatus.Inactive
            return status.value
        }
        // The cached result is used only when the credential is unchanged and a result exists;
        // otherwise verify runs and both cache fields are replaced together.
        val verify = if (cachedCredential == cred && cachedVerify != null) cachedVerify!!
        else SuoyiLicense.verify(cred).also {
            cachedCredential = cred
            cachedVerify = it
        }
        // An Expired result with a null exp is mapped to 0L. Any result other than Ok or Expired
        // becomes Inactive.
        status.value = when (verify) {
            is SuoyiLicense.Verify.Ok -> LicenseStatus.Active(verify.payload.plan, verify.payload.exp)
            is SuoyiLicense.Verify.Expired -> LicenseStatus.Expired(verify.payload.plan, verify.payload.exp ?: 0L)
            else -> LicenseStatus.Inactive
        }
        return status.value
    }

    /** 用缓存凭证 + 当前时钟补判（便于凭证刚好到期时无需重跑验签即可更新 UI）。 */
    fun statusNow(): LicenseStatus {
        val cur = status.value
        // exp is compared in seconds. For example, with exp 1000 and a clock of 1_000_500 ms,
        // 1_000_500 / 1000 is 1000 and 1000 ≤ 1000, so the status becomes Expired. An Active
        // status with a null exp never expires here.
        if (cur is LicenseStatus.Active && cur.exp != null &&
            cur.exp <= System.currentTimeMillis() / 1000
        ) {
            val expired = LicenseStatus.Expired(cur.plan, cur.exp)
            status.value = expired
            return expired
        }
        return cur
    }

    /**
     * Because this goes through statusNow, checking isActive can also write an Expired status into
     * the flow.
     */
    fun isActive(): Boolean = statusNow().isActive

    // ───────────────────────── 激活 ─────────────────────────

    sealed interface RedeemOutcome {
        /** 激活成功；含产品。 */
        data class Activated(val plan: String, val exp: Long?) : RedeemOutcome

        /** 该激活码已被核销（409 / LICENSE_REDEEMED）。 */
        data object AlreadyActivated : RedeemOutcome {
            override fun toString(): String = "AlreadyActivated"
        }

        /** 激活码已过期，无法核销。 */
        data object ExpiredCode : RedeemOutcome

        /** 失败（码错误 / 不存在 / 服务端错误 / 网络错误等）；附提示。 */
        data class Failed(val message: String) : RedeemOutcome
    }

    /**
     * 激活码（或离线 SY1- token）→ 授权状态。
     *  - 输入以 `SY1-` 开头：本地验签直接激活（离线，无需联网）。
     *  - 否则走在线核销：拿回凭证 → 本地验签 → 存入。
     */
    suspend fun redeem(rawInput: String): RedeemOutcome {
        val input = rawInput.trim()
        if (input.isEmpty()) return RedeemOutcome.Failed("请输入激活码")
        // The token has all whitespace removed and is uppercased, so " sy1-ab cd " becomes
        // "SY1-ABCD". Only the SY1- branch uses the token; the online call sends the trimmed input
        // unchanged.
        val token = input.filterNot { it.isWhitespace() }.uppercase()

        // 离线 SY1- token：本地验签直接激活，无需联网
        if (token.startsWith("SY1-")) {
            val v = SuoyiLicense.verify(token)
            return when (v) {
                is SuoyiLicense.Verify.Ok -> {
                    saveCredential(token)
                    RedeemOutcome.Activated(v.payload.plan, v.payload.exp)
                }
                is SuoyiLicense.Verify.Expired -> RedeemOutcome.ExpiredCode
                else -> RedeemOutcome.Failed("这张凭证无效（签名校验未通过）")
            }
        }

        // 在线核销激活码
        val res = LicenseApi.redeem(input, installId())
        // The install ID is sent with the code, so the server sees which installation redeemed it.
        return when (res) {
            is LicenseApi.ApiResult.Ok -> {
                // 后端下发的凭证，本地验签通过后才保存。
                val (credential) = res.value
                // Only an Ok result is saved. An Expired credential from the server is reported as
                // ExpiredCode and is not stored.
                val v = SuoyiLicense.verify(credential)
                when (v) {
                    is SuoyiLicense.Verify.Ok -> {
                        saveCredential(credential)
                        RedeemOutcome.Activated(v.payload.plan, v.payload.exp)
                    }
                    is SuoyiLicense.Verify.Expired -> RedeemOutcome.ExpiredCode
                    else -> {
                        RedeemOutcome.Failed("服务器下发的凭证未通过本地验签，已拒绝保存")
                    }
                }
            }
            is LicenseApi.ApiResult.Err -> {
                if (res.httpStatus == 409 || res.code == "LICENSE_REDEEMED") {
                    // 已被核销：重新读本地凭证后提示「已激活」。
                    refresh()
                    RedeemOutcome.AlreadyActivated
                } else if (res.code == "LICENSE_EXPIRED") {
                    RedeemOutcome.ExpiredCode
                } else RedeemOutcome.Failed(res.message)
            }
        }
    }

    // ───────────────────────── 购买（自助订单） ─────────────────────────

    sealed interface BuyOutcome {
        /** 订单已创建；payUrl 为收银台地址。 */
        data class Opened(val outTradeNo: String, val payUrl: String) : BuyOutcome
        data class Failed(val message: String) : BuyOutcome
    }

    /**
     * 创建自助订单。返回此次的 outTradeNo + 收银台 URL。
     * 付完回跳 App 时调 [checkPendingOrder]。
     */
    suspend fun buy(product: String): BuyOutcome {
        val res = LicenseApi.createOrder(product, installId())
        return when (res) {
            is LicenseApi.ApiResult.Ok -> {
                // The order number and product are written before the pay URL is returned, so
                // checkPendingOrder can find the order when the user comes back. A newer order
                // overwrites an older pending one.
                prefs.edit()
                    .putString(KEY_PENDING_ORDER, res.value.outTradeNo)
                    .putString(KEY_PENDING_PRODUCT, product)
                    .apply()
                BuyOutcome.Opened(res.value.outTradeNo, LicenseApi.appPayUrl(res.value.outTradeNo))
            }
            is LicenseApi.ApiResult.Err -> BuyOutcome.Failed(res.message)
        }
    }

    /** 待查询的订单号（付完回跳 App 时查询用）；无则 null。 */
    fun pendingOrder(): String? = prefs.getString(KEY_PENDING_ORDER, null)

    /**
     * Both pending keys are removed in a single edit.
     */
    private fun clearPending() {
        prefs.edit().remove(KEY_PENDING_ORDER).remove(KEY_PENDING_PRODUCT).apply()
    }

    /**
     * 付完回跳 App 时校验待处理订单：
     *  - 无待处理订单 → 返回当前是否已激活；
     *  - paid_issued → 自动 redeem 核销、激活；
     *  - expired/order_failed → 清除待处理订单，返回 false；
     *  - 订单不存在（404）→ 清除；其它错误 → 留着待下次；
     *  - 其它状态 → 返回 false。
     */
    suspend fun checkPendingOrder(): Boolean {
        val outTradeNo = pendingOrder() ?: return isActive()
        val res = LicenseApi.getOrder(outTradeNo)
        when (res) {
            is LicenseApi.ApiResult.Ok -> {
                val order = res.value
                when {
                    // A paid_issued order whose licenseCode is null falls through to the last
                    // branch and returns false, and the order stays pending.
                    order.status == "paid_issued" && order.licenseCode != null -> {
                        // The license code goes through redeem like typed input, so it uses the
                        // online path unless it starts with SY1-. Any outcome other than Activated
                        // or AlreadyActivated leaves the order pending for a later check.
                        val outcome = redeem(order.licenseCode)
                        when (outcome) {
                            is RedeemOutcome.Activated -> { clearPending(); return true }
                            is RedeemOutcome.AlreadyActivated -> { clearPending(); return isActive() }
                            else -> return false
                        }
                    }
                    // These two states end the order, so the pending record is removed.
                    order.status in setOf("expired", "order_failed") -> { clearPending(); return false }
                    else -> return false   // 其它状态
                }
            }
            is LicenseApi.ApiResult.Err -> {
                if (res.httpStatus == 404) clearPending()  // 服务端没有该订单，清本地
                return false
            }
        }
    }

    companion object {
        private const val PREFS = "suoyi_license"
        private const val ALIAS = "suoyi-license-cred"
        private const val KEY_CREDENTIAL = "credential_enc"
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_PENDING_ORDER = "pending_out_trade_no"
        private const val KEY_PENDING_PRODUCT = "pending_product"

        @Volatile private var instance: LicenseStore? = null

        fun get(context: Context): LicenseStore =
            instance ?: synchronized(this) {
                instance ?: LicenseStore(context).also { instance = it }
            }
    }
}
