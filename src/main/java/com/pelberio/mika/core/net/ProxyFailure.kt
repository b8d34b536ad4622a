package com.pelberio.mika.core.net

/** How a request through the app's network proxy failed. */
enum class ProxyFailure { Unreachable, AuthFailed }
