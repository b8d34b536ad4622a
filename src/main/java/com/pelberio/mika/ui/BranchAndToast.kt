package com.pelberio.mika.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelberio.mika.R

/** Branch from [turn], toast the outcome using the [ChatViewModel.branchCopy] result, and clear the input
 *  on success. The branch copy result is cleared afterwards.
 */
internal suspend fun branchAndToast(vm: ChatViewModel, turn: Int, context: Context, input: MutableState<String>) {
    val id = vm.branchFrom(turn)
    val copy = vm.branchCopy.value
    // Failure outranks truncation. Skipped attachments are reported only when a branch was
    // created.
    val msg = when {
        id == null -> R.string.chat_branch_failed
        copy != null && copy.truncated -> R.string.chat_branch_attachments_skipped
        else -> R.string.chat_branch_done
    }
    // On failure the typed text is kept.
    if (id != null) input.value = ""
    Toast.makeText(context, context.getString(msg), Toast.LENGTH_SHORT).show()
    vm.clearBranchCopy()
}
