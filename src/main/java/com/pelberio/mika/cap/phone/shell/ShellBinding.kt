package com.pelberio.mika.cap.phone.shell

import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** A hold on the phone helper: [await] gives it once it runs. */
class ShellBinding(private val shell: StateFlow<IMikaShell?>) {
    suspend fun await(): IMikaShell = shell.filterNotNull().first()
}
