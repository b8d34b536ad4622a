package com.pelberio.mika.capsule

/** When the floating capsule shows. */
enum class CapsuleMode {
    Off, DuringTasks, Always;

    companion object {
        val DEFAULT = DuringTasks
    }
}
