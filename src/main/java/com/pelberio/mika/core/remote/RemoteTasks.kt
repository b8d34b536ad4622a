package com.pelberio.mika.core.remote

/**
 * Capability port under [RemoteTaskService]: performs the task operations
 * after the service has validated the arguments.
 */
interface RemoteTasks {
    /**
     * The service passes only trimmed, validated values: a non-empty goal, and a conversation and
     * requestId that are null or canonical.
     */
    fun start(goal: String, conversation: String?, requestId: String? = null): StartOutcome

    /**
     * A null result is mapped by the service to NoSuchTask.
     */
    fun get(id: String): RemoteTask?

    /** Returns at most [limit] tasks. */
    fun list(limit: Int): List<RemoteTask>

    /** Answer a waiting question; false if the question is no longer open. */
    fun answer(id: String, text: String): Boolean

    /** Mid-run free-text steer; returns the event id, or null if the
     * instruction was not accepted. */
    fun steer(id: String, text: String): String?

    /** Returns whether the task was cancelled by this call. */
    fun cancel(id: String): Boolean
}
