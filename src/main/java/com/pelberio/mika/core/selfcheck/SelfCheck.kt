package com.pelberio.mika.core.selfcheck

/** The checks of the self-check, in the order they run; [number] and [key] name them in the report. */
enum class SelfCheck {
    DEVICE, PERMISSIONS, HELPER, VIRTUAL_DISPLAY, APP_LAUNCH, SCREEN_READING, ACTIONS, STAYS_ALIVE, MAIN_SCREEN,
    BROWSER, SANDBOX, APP_COPIES;

    val number: Int get() = ordinal + 1
    val key: String get() = name.lowercase()
}

enum class CheckStatus { Pending, Running, Pass, Partial, Fail, Skipped }

/** What to do about a check that did not pass. */
enum class Advice {
    TurnOnAccessibility, RestartAccessibility, AllowNotifications, AllowBattery, SetUpPhoneControl, DisplayFailed,
    FocusShared, LaunchFailed, OpenedOnMainScreen, SettingsInUse, ReadFailed, BlankFrames, ActionFailed,
    FramesStopped, Error, MainScreenChanged, NoWebView, WebFailed, SandboxUnsupported, SandboxNotPrepared,
    SandboxFailed,
}

/** Where one check stands: its [status], what it found ([detail]) and, short of a pass, the [advice]. */
data class CheckResult(
    val check: SelfCheck,
    val status: CheckStatus = CheckStatus.Pending,
    val detail: String = "",
    val advice: Advice? = null,
)

/** How a check ended: [detail] is its proof. */
data class CheckOutcome(val status: CheckStatus, val detail: String, val advice: Advice? = null) {
    companion object {
        fun pass(detail: String) = CheckOutcome(CheckStatus.Pass, detail)
        fun partial(detail: String, advice: Advice) = CheckOutcome(CheckStatus.Partial, detail, advice)
        fun fail(detail: String, advice: Advice) = CheckOutcome(CheckStatus.Fail, detail, advice)
        fun skipped(detail: String, advice: Advice) = CheckOutcome(CheckStatus.Skipped, detail, advice)
    }
}

/** The phone and app the self-check ran on. */
data class DeviceFacts(
    val manufacturer: String,
    val model: String,
    val androidRelease: String,
    val sdk: Int,
    val abis: List<String>,
    val ramBytes: Long,
    val screenWidth: Int,
    val screenHeight: Int,
    /** Whether wireless debugging is offered; null when unknown. */
    val wirelessDebugging: Boolean?,
    val appVersion: String,
    val appBuild: String,
    /** Whether the developer options page exists; null when unknown. */
    val developerOptionsPage: Boolean?,
    /** Phone control cannot be set up on this phone. */
    val phoneControlUnavailable: Boolean,
) {
    /** The model with its maker, unless the model already names it. */
    val modelName: String
        get() = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model".trim()
}

/** Where the checks run: the device itself. */
interface SelfCheckPort {
    suspend fun facts(): DeviceFacts

    /** Runs [check]; not called for [SelfCheck.DEVICE], which is judged from [facts]. */
    suspend fun check(check: SelfCheck): CheckOutcome

    /** Gives back everything the checks took. */
    suspend fun release()
}
