package com.pelberio.mika.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AddressInputTest {
    private fun search(words: String) = AddressInput.SEARCH_PREFIX + java.net.URLEncoder.encode(words, "UTF-8")

    @Test
    fun hostsOpenOverHttpsAndOtherWordsSearch() {
        assertEquals("https://example.com", AddressInput.resolve("example.com"))
        assertEquals("https://news.example.org:8443/a?b=1", AddressInput.resolve(" news.example.org:8443/a?b=1 "))
        assertEquals("http://example.com/x", AddressInput.resolve("http://example.com/x"))
        assertEquals("http://localhost:8080/", AddressInput.resolve("localhost:8080/"))
        assertEquals("http://[::1]:8080", AddressInput.resolve("[::1]:8080"))
        assertEquals(search("weather"), AddressInput.resolve("weather"))
        assertEquals(search("kotlin flow"), AddressInput.resolve("kotlin flow"))
        assertEquals(search("example.com:99999"), AddressInput.resolve("example.com:99999"))
        assertEquals(search("-bad-.com"), AddressInput.resolve("-bad-.com"))
        assertEquals(search("file.123"), AddressInput.resolve("file.123"))
        assertNull(AddressInput.resolve("   "))
        assertEquals("kotlin flow", AddressInput.searchQuery(AddressInput.resolve("kotlin flow")!!))
    }
}
