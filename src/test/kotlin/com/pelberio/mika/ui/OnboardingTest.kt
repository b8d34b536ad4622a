package com.pelberio.mika.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnboardingTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun modelSetupLatchSkipsWelcomeOnTheNextStart() {
        val first = Onboarding.Inputs(
            hasMainModel = false,
            modelSetupDone = OnboardingState(context).modelSetupDone(),
            phoneNeeded = true,
            phoneGuideSeen = false,
        )
        assertEquals(OnboardingStep.Welcome, Onboarding.start(first))
        assertEquals(OnboardingStep.Model, Onboarding.next(OnboardingStep.Welcome, first))
        assertEquals(OnboardingStep.Phone, Onboarding.next(OnboardingStep.Model, first))

        OnboardingState(context).markModelSetupDone()
        val again = first.copy(modelSetupDone = OnboardingState(context).modelSetupDone())
        assertEquals(OnboardingStep.Phone, Onboarding.start(again))
        assertNull(Onboarding.start(again.copy(phoneGuideSeen = true)))
        assertEquals("Mika", context.getString(R.string.app_name))
    }
}
