package com.pelberio.mika.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.core.net.NetProxy
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetProxyStoreTest {

    @Test
    fun aSavedProxyCarriesClientTrafficButNotLocalHosts() {
        NetProxyStore.get(ApplicationProvider.getApplicationContext()).save("http://proxy.example:3128")
        val selector = NetProxy.shared.client().proxySelector

        val proxy = selector.select(URI("https://api.example.com/v1/models")).single()
        assertEquals(Proxy.Type.HTTP, proxy.type())
        assertEquals("proxy.example:3128", (proxy.address() as InetSocketAddress).let { "${it.hostString}:${it.port}" })
        assertEquals(Proxy.NO_PROXY, selector.select(URI("http://router.lan/")).single())
        assertEquals(Proxy.NO_PROXY, selector.select(URI("http://192.168.1.2:8080/")).single())
    }
}
