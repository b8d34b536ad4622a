package com.pelberio.mika.core.trace

import java.io.IOException

/**
 * Thrown when a trace write would exceed the storage limit; [block] names the refused block.
 */
class TraceDiskFull(val block: String) : IOException("Trace storage limit")
