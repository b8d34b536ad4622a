package com.pelberio.mika.settings

import android.content.Context
import android.content.SharedPreferences
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.net.ProxyAddress

/** The app's proxy setting; it feeds [NetProxy.shared], so every client built from it follows a save. */
class NetProxyStore(private val context: Context, private val prefs: SharedPreferences) {

    /** The saved proxy as typed; "" = none. */
    fun proxy(): String = prefs.getString(KEY, "").orEmpty()

    /** Store [value] and route the next requests through it (the browser as well). */
    fun save(value: String) {
        check(prefs.edit().putString(KEY, value.trim()).commit()) { "cannot save the proxy" }
        NetProxy.shared.changed()
        WebProxy.apply(context)
    }

    companion object {
        private const val KEY = "proxy"

        @Volatile private var instance: NetProxyStore? = null

        fun get(context: Context): NetProxyStore = instance ?: synchronized(this) {
            instance ?: NetProxyStore(
                context.applicationContext,
                context.applicationContext.getSharedPreferences("net_proxy", Context.MODE_PRIVATE),
            ).also { store ->
                NetProxy.sharedSource = { store.proxy() }
                instance = store
            }
        }

        /** The proxy as shown: without its password. */
        fun display(proxy: String): String {
            val p = ProxyAddress.parse(proxy) ?: return proxy.trim()
            val user = if (p.hasCredentials) "${p.user}@" else ""
            return "${p.scheme}://$user${p.host}:${p.port}"
        }

        /** Blank (no proxy) or a proxy address that parses. */
        fun valid(text: String): Boolean = text.isBlank() || ProxyAddress.parse(text) != null
    }
}
