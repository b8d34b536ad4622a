/*
 * Set of task controls a UI can call. Implementers must supply ten operations that act without a
 * conversation id. Each "In" variant defaults to its plain counterpart and ignores the id. show
 * does nothing by default and withdrawSteer returns false. steer starts a new task, using the text
 * as the goal in that conversation.
 */
package com.pelberio.mika.ui

interface TaskActions {
    fun start(
        goal: String,
        conversationId: String,
    )

    fun resume()

    fun takeOver()

    fun handBack()

    fun approve(key: Int)

    fun decline(key: Int)

    fun skip()

    fun cancel()

    fun finishedMyself()

    fun answer(text: String)

    fun show(conversationId: String) = Unit

    fun resumeIn(conversationId: String) = resume()

    fun cancelIn(conversationId: String) = cancel()

    fun takeOverIn(conversationId: String) = takeOver()

    fun withdrawSteer(conversationId: String, messageId: String): Boolean = false

    fun steer(conversationId: String, messageId: String, text: String) =
        start(text, conversationId)

    fun handBackIn(conversationId: String) = handBack()

    fun approveIn(conversationId: String, key: Int) = approve(key)

    fun declineIn(conversationId: String, key: Int) = decline(key)

    fun skipIn(conversationId: String) = skip()

    fun finishedMyselfIn(conversationId: String) = finishedMyself()

    fun answerIn(conversationId: String, text: String) = answer(text)
}
