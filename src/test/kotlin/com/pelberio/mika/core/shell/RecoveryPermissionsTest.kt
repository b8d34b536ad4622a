package com.pelberio.mika.core.shell

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RecoveryPermissionsTest {
    /** The phone's secure settings as the helper's shell sees them; `pm` fails when [pmFails]. */
    private class PhoneShell(var pmFails: Boolean = false) : ShellCommandRunner {
        val secure = mutableMapOf("enabled_accessibility_services" to "com.other/.Reader")

        override suspend fun exec(command: String): String {
            val mark = Regex("""^(.*); echo (\S+)\$\?$""").find(command)
            val cmd = mark?.groupValues?.get(1) ?: command
            val words = cmd.split(" ", limit = 5)
            var exit = 0
            val out = when {
                cmd.startsWith("settings get secure ") -> secure[words[3]] ?: "null"
                cmd.startsWith("settings put secure ") -> { secure[words[3]] = words[4].trim('\''); "" }
                cmd.startsWith("pm ") && pmFails -> { exit = 255; "Exception: not allowed" }
                else -> ""
            }
            return if (mark == null) out else "$out\n${mark.groupValues[2]}$exit\n"
        }
    }

    private class Consents : RecoveryConsentStore {
        override val consent = MutableStateFlow(RecoveryConsent())
        override fun save(consent: RecoveryConsent) { this.consent.value = consent }
    }

    /** Turning recovery on adds Mika's service beside the others; a refused grant is reported and not recorded. */
    @Test
    fun accessibilityIsAddedAndRefusalsAreReported() = runBlocking {
        val shell = PhoneShell(pmFails = true)
        val consents = Consents()
        val permissions = RecoveryPermissions({ shell }, consents, "ink.suoyi.assistant")
        assertEquals(PermissionResult.Done, permissions.set(RecoveryCapability.Accessibility, true))
        assertEquals(
            "com.other/.Reader:ink.suoyi.assistant/com.pelberio.mika.cap.phone.a11y.ScreenAccessibility",
            shell.secure["enabled_accessibility_services"],
        )
        assertTrue(consents.consent.value.isApplied(RecoveryCapability.Accessibility))
        assertTrue(permissions.set(RecoveryCapability.RestoreAfterReboot, true) is PermissionResult.Failed)
        assertEquals(false, consents.consent.value.isApplied(RecoveryCapability.RestoreAfterReboot))
    }
}
