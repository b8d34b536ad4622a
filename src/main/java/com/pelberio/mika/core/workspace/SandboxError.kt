package com.pelberio.mika.core.workspace

/** A refusal by the sandbox or its file gate: [code] names it for the model, [recoverable] says a changed call may pass. */
class SandboxError(
    val code: String,
    message: String,
    val recoverable: Boolean = false,
) : Exception(message)

/** Whether a guest path names an existing file inside the workspace. */
enum class WorkspacePathCheck { Ok, Outside, NotFound }
