package com.pelberio.mika.core.shell

/** The abstract socket a debuggable WebView opens for DevTools in process [pid]. */
object DevtoolsSocket {
    fun name(pid: Int): String = "webview_devtools_remote_$pid"
}
