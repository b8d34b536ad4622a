package com.pelberio.mika.core.remote

/** The relay link: off, connecting, online, offline (retrying), or refused by the gateway. */
enum class RelayState { Off, Connecting, Online, Offline, Unauthorized, Incompatible }
