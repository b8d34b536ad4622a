package com.pelberio.mika.core.resource

/** What one run holds open (display, connections, ...); [close] releases it all, newest first. */
class ResourceScope : AutoCloseable {
    private val held = ArrayDeque<AutoCloseable>()
    private var closed = false

    /** Holds [resource] until [close]; after close it is closed at once. */
    @Synchronized
    fun <T : AutoCloseable> add(resource: T): T {
        if (closed) resource.close() else held.addLast(resource)
        return resource
    }

    /** Closes every held resource even if some fail; the first failure is rethrown afterwards. */
    override fun close() {
        val all = synchronized(this) {
            closed = true
            held.reversed().also { held.clear() }
        }
        var failure: Throwable? = null
        for (r in all) {
            try {
                r.close()
            } catch (t: Throwable) {
                if (failure == null) failure = t else failure.addSuppressed(t)
            }
        }
        failure?.let { throw it }
    }
}
