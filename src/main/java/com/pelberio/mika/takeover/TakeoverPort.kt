package com.pelberio.mika.takeover

import com.pelberio.mika.core.tool.HandBack

/** What the user did on a handed-over page: how many touches, and where it stood at the end. */
data class HandoverActivity(val inputCount: Int?, val stoppedAt: String?)

/** The screens and displays a [Takeover] moves between; task ids below 0 mean none. */
interface TakeoverPort {
    /** Shows the run's page in the main web: true taken, false refused, null when there is no main web. */
    suspend fun showWeb(reason: String, waitKey: Int): Boolean?
    fun webBusy(): Boolean
    fun agentTopTask(): Int?
    fun targetTask(): Int
    fun moveToMain(taskId: Int): Boolean
    fun packageOf(taskId: Int): String?
    fun targetPackage(): String?
    fun setSound(pkg: String, on: Boolean)
    fun watchInput(pkg: String)
    fun stopWatching()
    fun returnWeb(clean: Boolean): HandoverActivity?
    fun handoverActivity(): HandoverActivity?
    /** The display holding [taskId]; 0 is the main display. */
    fun displayOf(taskId: Int): Int
    fun moveBack(taskId: Int): Boolean
    fun cancel()
    suspend fun resume(back: HandBack)
}
