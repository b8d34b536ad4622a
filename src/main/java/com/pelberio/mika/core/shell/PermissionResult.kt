package com.pelberio.mika.core.shell

/** Result of a permission request through the builtin runner. */
sealed interface PermissionResult {
    /** Permission granted. */
    data object Done : PermissionResult

    /** No privileged runner is available. */
    data object NoRunner : PermissionResult

    /** Runner present but the command failed. [detail] is a short error description. */
    data class Failed(val detail: String) : PermissionResult
}
