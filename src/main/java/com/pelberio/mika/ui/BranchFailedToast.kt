/*
 * Branches the conversation before a turn, copies the branch's prefill into the input field, shows
 * a toast for the outcome, then clears the branch copy.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelberio.mika.R

internal class BranchFailedToast(
    private val vm: ChatViewModel,
    private val turn: Int,
    private val context: Context,
    private val inputDelegate: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val r = vm.branchBefore(turn)
        val msg =
            when {
                // The first matching case wins: null means failure, then re-attach needed, then a
                // truncated branch copy means attachments were skipped.
                r == null -> R.string.chat_branch_failed
                r.needsReattach -> R.string.chat_branch_attachments_readd
                vm.branchCopy.value?.truncated == true ->
                    R.string.chat_branch_attachments_skipped
                else -> R.string.chat_branch_done
            }
        r?.let { inputDelegate.value = it.prefill }
        Toast.makeText(context, context.getString(msg), Toast.LENGTH_SHORT).show()
        // Runs only after the branchCopy check above has read its value.
        vm.clearBranchCopy()
    }

}
