package com.pelberio.mika.core.trace

/** One top-level part of a request body as captured: its path, digest of the original and redacted text. */
data class RequestBlock(val path: String, val digest: String, val text: String, val truncation: String?)
