package com.pelberio.mika.core.remote

/** When the server last answered a request that passed [RemoteAccess]. */
data class RemoteActivity(val lastRequestAtMs: Long? = null)
