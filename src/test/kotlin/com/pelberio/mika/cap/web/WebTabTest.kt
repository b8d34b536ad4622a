package com.pelberio.mika.cap.web

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.core.cap.web.PageTree
import com.pelberio.mika.core.uistate.WebInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebTabTest {
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private lateinit var tab: WebTab

    @Before
    fun setUp() {
        Dispatchers.setMain(Dispatchers.Unconfined)
        tab = WebTab(ApplicationProvider.getApplicationContext(), "t1")
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun aLoadWaitsForThePageAndTheTabReportsIt() {
        shadowOf(tab.view).performSuccessfulPageLoadClientCallbacks()
        val load = scope.async { tab.load("https://example.org/a", 5_000L) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(load.isCompleted)
        assertTrue(tab.lastLoadFinished)
        assertEquals("https://example.org/a", shadowOf(tab.view).lastLoadedUrl)
    }

    @Test
    fun thePageScriptsAnswersAreReadIntoThePageModel() {
        val script = PageScript(tab, useDocumentStart = false)
        val view = shadowOf(tab.view)
        fun answer(json: String) = view.lastEvaluatedJavascriptCallback.onReceiveValue(json)

        val hit = scope.async { script.hitTest("@e3") }
        assertTrue(view.lastEvaluatedJavascript.contains("hitTest(\"@e3\",\"default\")"))
        answer("""{"v":{"k":"obscured","by":"Cookie banner"}}""")
        assertEquals(HitResult.Obscured("Cookie banner"), hit.getCompleted())

        val field = scope.async { script.fieldValue(null) }
        answer("""{"v":{"k":"password","len":8}}""")
        assertEquals(FieldValue.Password(8), field.getCompleted())

        val facts = scope.async { script.facts() }
        answer("""{"v":{"password":true,"frames":["https://pay.example/f",3]}}""")
        assertEquals(PageFacts(true, listOf("https://pay.example/f")), facts.getCompleted())

        val tree = scope.async { script.tree() }
        answer("""{"v":{"els":[{"role":"textbox","name":"Email","b":[10,20,110,40],"ed":true,"fo":true,"me":true},""" +
            """{"role":"button","name":"Send","id":"send","b":[0,50,60,70],"me":true}],"vw":200,"vh":400,"dpr":2,"trunc":true,"mut":4}}""")
        val snap = PageTree.parse(tree.getCompleted(), 400, 800, "w1-1", WebInfo("https://example.org/", "Form"))
        assertEquals(listOf("@e1", "@e2"), snap.elements.map { it.ref })
        assertEquals(listOf(20, 40, 220, 80), snap.elements[0].bounds)
        assertTrue(snap.elements[0].editable && snap.elements[0].focused && snap.truncated)
        assertEquals("send" to (60 to 120), snap.elements[1].let { it.resourceId to (it.centerX to it.centerY) })

        val gone = scope.async { script.centerOf("@e9") }
        answer("""{"v":null}""")
        assertEquals(null, gone.getCompleted())
    }

    @Test
    fun signingOutCoversEachDomainLevelDownToTheRegisteredOne() {
        assertEquals(
            listOf("a.b.example.co.uk", "b.example.co.uk", "example.co.uk"),
            WebLogin.domainsFor("a.b.example.co.uk"),
        )
        assertEquals(listOf("localhost"), WebLogin.domainsFor("localhost"))
    }
}
