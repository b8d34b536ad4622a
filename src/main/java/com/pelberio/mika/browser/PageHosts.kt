/*
 * Tracks in-process page hosts so state reaches one stage. Hosts register with open, are stamped
 * by started, get a container via setContainer, and target picks among those holding one. close
 * drops a host and clears its container.
 */
package com.pelberio.mika.browser

/**
 * 同进程的页宿主登记——决定状态该淌进哪页的舞台。纯数据结构。
 */
class PageHosts<C, A : Any>() {
    /**
     * 一个页宿主。[startedAt] 由 [started] 钉下启动的先后。
     */
    class Host<C, A : Any>(val activity: A) {
        var container: C? = null
            internal set
        internal var startedAt: Long = 0
    }

    /**
     * One counter shared by all hosts; startedAt 0 means never started.
     */
    private var clock = 0L

    private val hosts = mutableListOf<Host<C, A>>()

    /** 宿主报到。 */
    fun open(host: Host<C, A>) {
        // Repeat opens are ignored, so list order follows first registration.
        if (host !in hosts) hosts += host
    }

    /** 宿主离开；返回是否已无宿主。 */
    fun close(host: Host<C, A>): Boolean {
        hosts.remove(host)
        host.container = null
        return hosts.isEmpty()
    }

    /** 每次启动都记下最新的先后序号。 */
    fun started(host: Host<C, A>) {
        // Pre-increment makes the first start 1, so any started host outranks an unstarted one.
        host.startedAt = ++clock
    }

    fun setContainer(host: Host<C, A>, container: C?) { host.container = container }

    /**
     * 状态淌去的舞台：挂着容器的宿主里最近启动的那个；序号相同时取登记在后的。
     */
    fun target(): Host<C, A>? = hosts.withIndex()
        .filter { it.value.container != null }
        .maxWithOrNull(compareBy<IndexedValue<Host<C, A>>>({ it.value.startedAt }, { it.index }))
        ?.value
}
