package com.pelberio.mika.core.tool

/** A call argument that does not fit the tool's schema; [key] names it. */
class ArgError(val key: String, message: String) : Exception(message)
