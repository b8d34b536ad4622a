package com.pelberio.mika.core.prompt

/** Short texts fed back to the model inside tool results and notices. */
object Feedback {
    private val TEXTS = mapOf(
        "args.unknown" to "{tool} does not take this argument. Allowed: {allowed}.",
        "args.unknown_ref" to "{unknown} To act on an element, pass its ref with the snapshotId it came from.",
        "unknown_tool" to "There is no tool named {name}.",
        "give_up_advice" to "Several steps have made no progress. Try a different way, or {answer_or_failure}.",
        "repeated_input_advice" to "You have typed \"{text}\" here {times} times without progress. Check the " +
            "field before typing again, or {answer_or_failure}.",
        "answer_or_failure" to "answer with what you have, or call end_not_done",
        "batch.mixed_surface" to "All steps of one do_steps call must act on one screen; these name {surfaces}.",
        "barrier.popup" to "Close the popup with its close or skip button, then go on.",
        "barrier.login" to "Do not sign in for the user: hand the screen to them with reason login.",
        "barrier.captcha" to "Do not solve verifications: hand the screen to the user with reason captcha.",
        "barrier.access_blocked" to "The app or site is limiting access. Stop retrying and hand the screen to " +
            "the user with reason access_blocked.",
        "barrier.payment" to "Never pay or enter passwords: hand the screen to the user with reason payment.",
        "memory.quote_not_from_user" to "The quote must be the user's exact words from this conversation. Quote " +
            "what they said, or do not save.",
        "memory.content_not_from_user" to "The content or keywords hold details the quote does not say. Keep to what " +
            "the quote says.",
        "memory.sensitive" to "This looks like a secret or personal number; it is never saved.",
        "memory.full" to "Memory is full; nothing was saved. Tell the user they can tidy it in Memory.",
        "memory.unavailable" to "Memory cannot be written right now; nothing was saved.",
        "memory.not_found" to "There is no fact or preference with this id; find it with memory_search.",
        "plan.quote_not_from_user" to "The quote must be the user's exact words asking for this plan. Quote them, " +
            "or make no plan.",
        "plan.goal_not_from_user" to "The task, reminder or condition holds details the quote does not say. Keep " +
            "to what the quote says.",
        "history.turn_not_found" to "There is no such earlier turn; this conversation has {count} before this one. " +
            "Call history_read without turn to list them.",
        "history.not_recorded" to "The steps of this turn were not recorded; only what was said and how it ended " +
            "are known.",
        "skill.quote_not_from_user" to "The quote must be the user's exact words asking for this skill. Quote " +
            "them, or do not save.",
        "skill.sensitive" to "The skill holds a secret or personal number; it is never saved. Take it out.",
        "skill.too_long" to "The skill is too long: at most {max} characters.",
        "skill.missing_description" to "The front matter needs a description: when the skill is for.",
        "skill.invalid_name" to "The front matter name must be lowercase letters and digits in parts joined by " +
            "single hyphens, e.g. order-takeout.",
        "skill.missing_section" to "The skill needs all of these sections: {sections}.",
        "skill.unknown_tool" to "The skill names a tool this session does not have; use only the tools offered.",
        "skill.unrunnable_script" to "The skill names a script that cannot be run here.",
        "skill.builtin_name" to "{name} is the name of a built-in skill; choose another name.",
        "skill.draft_pending" to "A draft of {name} waits for the user's approval; it cannot be saved now.",
        "skill.exists" to "A personal skill named {name} exists. Read it with skill_read and pass its version to " +
            "change it, or choose another name.",
        "skill.changed_since_read" to "{name} changed since you read it. Read it again and redo the change.",
        "skill.save_failed" to "The skill could not be saved.",
        "skill.saved" to "Saved on trial: it becomes active after a run that follows it is verified.",
        "user_screen_not_found" to "There is no shared screen with this id. Use an id given with a screen the " +
            "user shared.",
        "user_screen.blocked_reply" to "This screen is of an app the user does not share; its content is not " +
            "shown. Tell the user you cannot see it.",
        "user_screen_no_image" to "No screenshot of this screen was kept; only its text is shown.",
        "user_screen_text_only" to "You cannot see images and no vision model is set up; only the text is shown.",
        "user_screen_ask" to "To know more than the text shows, call again with a question for the vision model.",
        "user_screen_vision_failed" to "The vision model gave no answer; only the text is shown.",
        "replay.completed" to "All {total} steps of the way this task was done before were done again:\n{steps}",
        "replay.progress" to "{done} of {total} steps of the way this task was done before were done again:\n{steps}\n{next}",
        "replay.no_steps" to "(none)",
        "replay.error_code" to " (error {code})",
        "replay.diverged_executed" to "Step {step} ran but the screen did not turn out as before{error}: expected {expected}, " +
            "seen {seen}. Check the screen before going on.",
        "replay.diverged_skipped" to "Step {step} was not run{error}: expected {expected}, seen {seen}. Go on from there.",
        "replay.stopped" to "Step {step} ({action}) cannot be undone: ask the user with request_confirmation before it.",
        "replay.handback" to "{head}\n\n{note}",
        "action_frame_note" to "The screen now:",
        "located_stale" to "The screen has changed since that point was located: read the screen or locate it again.",
        "located.unverified" to "The point was located on a screenshot and not checked: look at the screen to see it hit.",
        "recall_not_found" to "Some screenshots are not kept any more; only the last {keep} are.",
        // web tools
        "capture_not_found" to "There is no captured response {id}; list the responses again for current ids.",
        "capture.risk_control" to "The response reads like the site's risk control. Do not retry at once; if the " +
            "page shows a check, hand it to the user.",
        "keep_open.kept" to "The page keeps running for {hours} hours after the task; tell the user.",
        "keep_open.replaces" to "The page keeps running for {hours} hours after the task, in place of the page " +
            "kept on {site}; tell the user.",
        "keep_open.taken_back" to "The page closes with the task.",
        "tab_not_found" to "There is no open tab {id}; list the tabs for their ids.",
        "url_blocked" to "{url} is not a web page address; only http and https pages can be opened.",
        "upload.outside" to "{path} is not in the workspace; only files under {workspace} can be given to a page.",
        "upload.not_found" to "There is no file {path} in the workspace.",
        "link_not_listed" to "Only links given in the reference notes can be opened, with the same uri and package.",
        "app.unreadable" to "The app is open but its screen reads as empty (drawn without accessibility); " +
            "look at a screenshot of it to go on.",
        "share.opened" to "The app's share page is open; nothing is sent until the send button there is tapped.",
        "after_task.keep" to "The app will stay open after the task.",
        "after_task.close" to "The app will be closed after the task.",
        "alarms.opened" to "The alarm list is open; read the screen to see the alarms.",
        "calendar.opened" to "The new event page is open with the details filled in; it is not saved until " +
            "its save button is tapped.",
        "alarm.earlier_first" to "The alarm was asked for, but the next alarm to ring is at {next}: check the " +
            "alarm list that it was set.",
        "alarm.unconfirmed" to "The clock did not confirm the alarm: check the alarm list that it was set.",
        "system_command.refused" to "This command is refused: {use}",
        "system_command.failed_again" to "Several system commands failed in a row; try another way.",
        "system_command.use_tap" to "To tap or swipe, use phone_tap, phone_swipe or phone_scroll.",
        "system_command.use_type" to "To enter text, tap the field and type into it with the screen tools.",
        "system_command.use_key" to "To press a key, use the screen tools; for back, the phone's back action.",
        "system_command.use_launch" to "To open an app or a link, use phone_launch_app or phone_open_link.",
        "system_command.use_share" to "To share text to an app, use phone_share_text.",
    )

    operator fun get(key: String): String = textOf(TEXTS, "feedback", key)

    fun format(key: String, vararg values: Pair<String, Any>): String = fill(get(key), values)
}
