package com.pelberio.mika.core.adb

/**
 * The stored key could not be recovered as a usable private key.
 */
class AdbKeyUnreadableException(message: String, cause: Throwable? = null) : Exception(message, cause)
