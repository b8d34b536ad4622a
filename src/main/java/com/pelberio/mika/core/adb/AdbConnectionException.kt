package com.pelberio.mika.core.adb

/** An adb connection or pairing that did not come about, and why. */
class AdbConnectionException(val reason: Reason, message: String, cause: Throwable? = null) : Exception(message, cause) {
    enum class Reason { UNAUTHORIZED, TLS_FAILED, CONNECT_FAILED, WRONG_CODE }
}
