package com.pelberio.mika.core.chatgpt

import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The ChatGPT browser sign-in against stubs/signin: the browser is played by an HTTP client. */
class ChatGptSignInTest {

    /** Follows the authorize redirect to the loopback callback, as the browser would; [state] replaces the real one. */
    private fun browser(state: String? = null, status: MutableList<Int> = mutableListOf()): (String) -> Unit = { url ->
        val target = if (state == null) url else url.toHttpUrl().newBuilder().setQueryParameter("state", state).build().toString()
        thread { OkHttpClient().newCall(Request.Builder().url(target).build()).execute().use { status += it.code } }
    }

    @Test
    fun signInEndsSignedInUnderTheRegisteredClient() = runBlocking {
        var registered: String? = null
        val session = signInWithChatGpt(
            ChatGptAuth(OkHttpClient(), issuer), "host-1", null, null, browser(),
            onRegistered = { registered = it }, page = { if (it == null) "ok" else "failed" },
        )
        assertTrue(session.signedIn)
        assertEquals(registered, session.clientId)
        assertEquals("user@example.com", session.email)
        assertEquals(session, ChatGptSession.fromJson(session.toJson()))
    }

    @Test
    fun aCallbackWithAnotherStateIsRefused() = runBlocking {
        val status = mutableListOf<Int>()
        val e = runCatching {
            signInWithChatGpt(
                ChatGptAuth(OkHttpClient(), issuer), "host-1", null, null, browser("forged", status),
                onRegistered = {}, page = { "ok" }, timeoutMs = 2_000,
            )
        }.exceptionOrNull()
        assertEquals(SignInFailure.TimedOut, (e as SignInException).reason)
        assertEquals(listOf(400), status)
    }

    companion object {
        private lateinit var server: Process
        private lateinit var issuer: String

        @BeforeClass @JvmStatic
        fun start() {
            server = ProcessBuilder("python3", File("stubs/signin/server.py").absolutePath).start()
            issuer = "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine().removePrefix("port ").trim()
        }

        @AfterClass @JvmStatic
        fun stop() {
            server.destroy()
        }
    }
}
