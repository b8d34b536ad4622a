package com.pelberio.mika.core.cap.sandbox

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/**
 * A long-running guest process with its stdio.
 */
interface SandboxProcess : Closeable {
    /** Bytes written here reach the guest process's stdin. */
    val stdin: OutputStream

    /** What the guest process writes to stdout arrives here. */
    val stdout: InputStream

    /** The guest process's stderr. */
    val stderr: InputStream
}
