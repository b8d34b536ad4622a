package com.pelberio.mika.core.adb

import java.util.concurrent.ConcurrentHashMap

/** Ports this app itself listens on (e.g. a sign-in's loopback callback). */
object OwnListeningPorts {
    private val ports: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    fun add(port: Int) {
        ports += port
    }

    fun remove(port: Int) {
        ports -= port
    }

    operator fun contains(port: Int): Boolean = port in ports
}
