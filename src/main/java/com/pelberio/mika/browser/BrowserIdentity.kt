/*
 * Pure decisions for a browser window: whether to run the login flow and whether to present a
 * mobile fingerprint.
 */
package com.pelberio.mika.browser

/**
 * 浏览器窗口的身份判定：是否走登录流程、是否用移动端指纹。
 */
object BrowserIdentity {

    /** 站点未登录 → 走登录流程。 */
    fun loginFlow(site: FavoriteSite): Boolean = !site.loggedIn

    /** 是否用移动端指纹：非 loginForMika 时按用户是否选了桌面版决定，否则跟 [agentMobile]。 */
    fun mobile(loginForMika: Boolean, agentMobile: Boolean, userDesktop: Boolean): Boolean = when {
        !loginForMika -> !userDesktop
        else -> agentMobile
    }
}
