package com.pelberio.mika.core.cap.phone

/**
 * The trip wire for phone_system_command: classifies a shell command by the
 * ordinary UI action it stands in for, matched on the command text.
 */
object CommandSteer {

    enum class Purpose(val feedbackKey: String) {
        Gesture("system_command.use_tap"),
        Type("system_command.use_type"),
        Key("system_command.use_key"),
        Launch("system_command.use_launch"),
        Share("system_command.use_share"),
    }

    /**
     * May this just-issued command be answered with an ordinary action's
     * feedback? A share always is; any other purpose only once [steered].
     */
    fun refuses(purpose: Purpose?, steered: Boolean): Boolean = when (purpose) {
        null -> false
        Purpose.Share -> true
        else -> steered
    }

    /** Null for routine shell — dumpsys, settings get, pm list, getprop. */
    fun purpose(command: String): Purpose? {
        // Group 1 is the subcommand after any input source and -d display, so "input touchscreen
        // -d 0 tap 5 5" yields "tap".
        val kinds = INPUT.findAll(command).map { it.groupValues[1] }.toSet()
        val launches = LAUNCH.containsMatchIn(command)
        return when {
            // Order breaks ties: a share beats everything, and typing beats gestures and keys, so
            // "input text hi; input tap 5 5" is Type. A SEND start that carries the STREAM extra
            // falls through to Launch.
            launches && SHARE.containsMatchIn(command) &&
                STREAM !in command -> Purpose.Share
            "text" in kinds -> Purpose.Type
            kinds.any { it in GESTURES } -> Purpose.Gesture
            kinds.any { it == "keyevent" || it == "keycombination" } -> Purpose.Key
            launches -> Purpose.Launch
            else -> null
        }
    }

    // Both patterns anchor on a command boundary so a command that merely names
    // input in a longer word (tee input.sh) does not match. The launch probe
    // covers am/cmd activity starts and monkey with a -p package.
    private val INPUT =
        Regex("(?:^|[;&|(\\s])input\\s+(?:(?:touchscreen|touchpad|keyboard|mouse|stylus|trackball|dpad|gamepad|joystick|rotaryencoder|touchnavigation)\\s+)?(?:-d\\s+\\S+\\s+)?([a-z]+)")
    private val LAUNCH =
        Regex("(?:^|[;&|(\\s])(?:am\\s+(?:start|start-activity)(?![\\w-])|cmd\\s+activity\\s+start(?:-activity)?(?![\\w-])|monkey\\s+(?:.*\\s)?-p\\s)")
    private const val STREAM = "android.intent.extra.STREAM"

    // Input subcommands that synthesize touch gestures.
    private val GESTURES =
        setOf("tap", "swipe", "draganddrop", "motionevent", "press", "roll")

    /**
     * The lookahead rejects SENDTO and SEND_MULTIPLE, so only a plain SEND action counts as a
     * share.
     */
    private val SHARE = Regex("(?:android\\.intent\\.action\\.SEND|-a\\s+[\"']?SEND)(?![A-Za-z_])")
}
