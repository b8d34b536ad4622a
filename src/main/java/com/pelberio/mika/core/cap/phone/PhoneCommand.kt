package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.screen
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs an Android shell command for the current task, reporting its exit code and output.
 *
 * A command whose purpose a dedicated phone tool covers (see [CommandSteer]) is refused once the
 * model has already been steered, with the purpose-specific alternative as a hint. After
 * [REPEATED_FAILURES] failures in a row the result also carries a "failed again" nudge.
 */
internal object PhoneCommand : PhoneTool {
    /** Consecutive failures after which the result adds the "failed again" nudge. */
    private const val REPEATED_FAILURES = 2

    override val verb = Verb.PhoneCommand
    override val risk = Risk.Write
    override val offScreen = true
    override val label = "系统命令"

    override val def =
        ToolDef(
            name = "phone_system_command",
            description = Prompts.tool("phone_system_command"),
            properties =
                mapOf(
                    "command" to
                        str(
                            "Android shell command. MIKA_DISPLAY_ID is the current task's " +
                                "virtual display ID.",
                        ),
                ),
            required = listOf("command"),
        )

    override suspend fun execute(
        arguments: Args,
        context: ToolContext,
    ): ToolExecution {
        val command = arguments.str("command", max = 4000)!!
        val state = context.phone

        // A command with a steerable purpose is refused again once the model has been steered
        // to the phone tools.
        val purpose = CommandSteer.purpose(command)
        // The purpose is checked before running, so a refused command never reaches the shell and
        // leaves the failure count unchanged.
        if (CommandSteer.refuses(purpose, state.commandSteered)) {
            return ToolExecution(
                buildJsonObject {
                    put("ok", false)
                    put("error", "use_phone_tool")
                    put(
                        "hint",
                        Feedback.format(
                            "system_command.refused",
                            "use" to Feedback.get(purpose!!.feedbackKey),
                        ),
                    )
                },
            )
        }

        // Returning here leaves the failure count and the steered flag untouched, since no command
        // ran.
        val result =
            context.screen.systemCommand(command)
                ?: return fail("no_app_open")

        // Track failures in a row.
        state.commandFailures = if (result.exitCode == 0) 0 else state.commandFailures + 1
        // Set only after a command with a purpose has actually run. That first command executes
        // with the steering hint, and later steerable commands are refused.
        if (purpose != null) state.commandSteered = true

        // Steering hint and repeated-failure nudge, joined into one hint when any apply.
        val hints = listOfNotNull(
            purpose?.let { Feedback.get(it.feedbackKey) },
            Feedback.get("system_command.failed_again").takeIf { state.commandFailures >= REPEATED_FAILURES },
        )
        return ToolExecution(
            buildJsonObject {
                // A nonzero exit is still a normal result, with ok false and the exit code and
                // output reported.
                put("ok", result.exitCode == 0)
                put("exitCode", result.exitCode)
                // Output is marked untrusted and capped at 65536 before it reaches the model.
                put("output", Untrusted.wrapWithin(result.output, 65536))
                // Exits 1 then 3 give counts 1 and 2, so the second result carries the nudge. An
                // exit of 0 resets the count.
                if (hints.isNotEmpty()) put("hint", hints.joinToString(" "))
            },
        )
    }
}
