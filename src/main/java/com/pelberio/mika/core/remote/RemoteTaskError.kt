/*
 * Defines the exceptions that remote task operations throw. Each subclass fixes a Code and a
 * message, and General lets the caller choose both. NeedsPhone reuses RemoteStatus.ON_PHONE_NOTE,
 * so its text matches the note that describe() adds to tasks waiting on the phone. NeedsPhone and
 * QuestionClosed share CONFLICT, so only the subclass type tells them apart.
 */
package com.pelberio.mika.core.remote

/** Errors a remote task operation can fail with, each carrying a [Code]. */
sealed class RemoteTaskError(
    val code: Code,
    message: String,
) : Exception(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, GONE, CONFLICT, UNAVAILABLE }

    /** CONFLICT: the step needs the user on the phone. */
    class NeedsPhone :
        RemoteTaskError(
            Code.CONFLICT,
            RemoteStatus.ON_PHONE_NOTE,
        )

    /** NOT_FOUND: no remote task with this id. */
    class NoSuchTask(val id: String) : RemoteTaskError(Code.NOT_FOUND, "No remote task with id $id")

    /** INVALID_ARGUMENT: conversation not of mcp-<uuid> form. */
    class BadConversation :
        RemoteTaskError(
            Code.INVALID_ARGUMENT,
            "conversation must be one returned by an earlier remote task (looks like mcp-<uuid>)",
        )

    /** CONFLICT: the question is no longer open. */
    class QuestionClosed :
        RemoteTaskError(
            Code.CONFLICT,
            "The question is no longer open; check the task's status.",
        )

    /** An error with a chosen code and message. */
    class General(code: Code, message: String) : RemoteTaskError(code, message)
}
