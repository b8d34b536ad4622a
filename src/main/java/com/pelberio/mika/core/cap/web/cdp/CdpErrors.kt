package com.pelberio.mika.core.cap.web.cdp

import kotlinx.serialization.json.JsonObject

/** The browser answered [method] with a protocol error; code 0 marks a failure raised on this side. */
class CdpException(val code: Int, val errorMessage: String, val method: String) :
    Exception("$method: $errorMessage ($code)")

class CdpTimeoutException(val method: String, timeoutMs: Long) : Exception("$method: no answer within $timeoutMs ms")

class CdpConnectionClosedException(method: String) : Exception("$method: the DevTools connection is closed")

/** The page threw while evaluating; [details] is the protocol's exceptionDetails. */
class CdpEvaluationException(val details: JsonObject) :
    Exception(((details["exception"] as? JsonObject)?.get("description") ?: details["text"])?.toString())

/** A protocol event: [method] with its [params], from the target [sessionId] when there is one. */
class CdpEvent(val method: String, val params: JsonObject?, val sessionId: String?)
