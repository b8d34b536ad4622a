package com.pelberio.mika.task

/** A hold that keeps the device awake while it is acquired. */
interface WakeLockPort {
    fun acquire()
    fun release()
}
