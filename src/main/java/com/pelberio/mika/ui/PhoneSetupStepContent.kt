/*
 * Renders one setup step inside the card, holding that step's callbacks and flags and passing most
 * of them straight to CurrentStepBody. The full body appears only when this step is the view's
 * current one. The Connect step adds a working line while the phase is Working. USB help appears
 * when a command exists and the step is current or working: a start card in fallback mode,
 * otherwise an ask link on the wireless debugging step.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView

// Conteudo de uma etapa no card: corpo da etapa atual, linha de progresso e atalhos de USB.
internal class PhoneSetupStepContent(
    private val step: SetupStep,
    private val view: SetupView,
    private val onStepAction: (SetupStep) -> Unit,
    private val onFailureFix: (BuiltinShellFix) -> Unit,
    private val onAllowNotifications: () -> Unit,
    private val onOpenPairingChannel: () -> Unit,
    private val headsUpLowered: Boolean,
    private val onOpenHeadsUp: () -> Unit,
    private val onConfirmStep: (SetupStep) -> Unit,
    private val onSubmit: (String, Int) -> Unit,
    private val onAppInfo: () -> Unit,
    private val onSkipAccessibility: () -> Unit,
    private val onRevisit: (SetupStep) -> Unit,
    private val onDiagnostics: () -> Unit,
    private val onConnectPort: (Int) -> Unit,
    private val scanning: Boolean,
    private val usbCommand: String?,
    private val onCopyUsbCommand: () -> Unit,
    private val onAskUsb: () -> Unit,
) {
    /**
     * The three blocks below are checked independently, so one step can show several of them at
     * once.
     */
    @Composable
    operator fun invoke() {
        if (step == view.current) {
            CurrentStepBody(
                step,
                view,
                onStepAction,
                onFailureFix,
                onAllowNotifications,
                onOpenPairingChannel,
                headsUpLowered,
                onOpenHeadsUp,
                onConfirmStep,
                onSubmit,
                onAppInfo,
                onSkipAccessibility,
                onRevisit,
                onDiagnostics,
                onConnectPort,
            )
        }
        // The Connect step shows this while the phase is Working, even when it is not the current
        // step.
        val showWorking = step == SetupStep.Connect && view.phase == SetupPhase.Working
        if (showWorking) WorkingLine(scanning)
        // With a null command nothing USB-related renders, even in fallback mode.
        if (usbCommand != null && (step == view.current || showWorking)) {
            // Fallback mode wins: the start card can show on any qualifying step, and the ask link
            // then never appears.
            if (view.usbFallback)
                UsbStartCard(view.restart, usbCommand, onCopyUsbCommand)
            else if (step == SetupStep.WirelessDebugging)
                LinkText(PhoneSetupCopy.USB_ASK, "setup-usb-ask", onAskUsb)
        }
    }
}
