package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.DialogAnswer
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.KeyCombo
import com.pelberio.mika.core.uistate.Verification

class WebScreen(
    internal val currentTab: () -> WebTab?,
    internal val host: WebHost,
    internal val pool: WebTabPool?,
) : WebPort
{

    /** Outcome of focusing a field before typing into it. */
    private sealed interface Focus
    {
        class Fail(val result: ActionResult) : Focus

        class Ok(val target: Target?) : Focus
        {
            val relocatedTo: String?
                get() = target?.relocatedTo
        }
    }

    /** Either the tab to act on, or the failure that stops the action. */
    private sealed interface Ready
    {
        class Fail(val result: ActionResult) : Ready

        class Tab(val tab: WebTab) : Ready
    }

    /** Answers the dialog that is open on the current tab, if any. */
    override suspend fun answerDialog(accept: Boolean, text: String?): ActionResult
    {
        // A crashed current tab is skipped; the failure then says whether any crashed tab exists
        // rather than just that no tab is open.
        val tab = currentTab()?.takeIf { !it.crashed } ?: return ActionResult.Failed(
            if (crashedTab() != null) "tab_crashed" else "no_tab_open",
        )
        // a handed-over tab must not be answered from outside.
        if (pool?.isLocked(tab.id) == true)
        {
            return ActionResult.Failed("handed_over")
        }
        // Read before answering, because the dialog may navigate and the host change is judged
        // against this URL.
        val before = url(tab)
        when (val answered = tab.dialogs.answer(accept, text))
        {
            DialogAnswer.NoDialog -> return ActionResult.Failed("no_dialog")
            is DialogAnswer.Answered ->
            {
                val idle = settle(tab)
                val after = url(tab)
                val guidance = listOfNotNull(
                    "Answered the page's ${answered.dialog.kind} dialog (${if (accept) "accept" else "dismiss"}).",
                    if (answered.textIgnored) "The text was not used: only an accepted prompt dialog takes text." else null,
                ).joinToString(" ")
                // navigatedHost stays null when the host is unchanged or either URL is missing, so
                // it reports only a move to a different host.
                return ActionResult.Ok(
                    reloaded = true,
                    navigatedHost = after?.let { WebUrlPolicy.host(it) }
                        ?.takeIf { before != null && it != WebUrlPolicy.host(before) },
                    guidance = guidance, authShapedPage = idle,
                )
            }
        }
    }

    /** Dispatches the key combo over CDP and falls back to Android key injection when that fails. */
    override suspend fun pressCombo(combo: KeyCombo): ActionResult
    {
        val tab = when (val r = ready())
        {
            is Ready.Fail -> return r.result
            is Ready.Tab -> r.tab
        }
        return verified(tab) {
            // A false from the key dispatch switches to Android key injection; the block returns
            // true either way, leaving the outcome to verified.
            if (!cdp(tab, "key") { key(combo) })
            {
                input(tab).key(combo.key.androidKeyCode, combo.androidMeta)
            }
            true
        }
    }

    /** Focuses the field first when addressed, then verifies the typed text by reading it back. */
    override suspend fun typeText(ref: String?, snapshotId: String?, text: String): ActionResult = try
    {
        typeInto(ref, snapshotId, text)
    }
    catch (_: InputUncertain)
    {
        UNCERTAIN
    }

    private class InputUncertain : Exception()

    private suspend fun typeInto(ref: String?, snapshotId: String?, text: String): ActionResult
    {
        val tab = when (val r = ready())
        {
            is Ready.Fail -> return r.result
            is Ready.Tab -> r.tab
        }
        // Taken before focusing and typing and handed to settle afterwards.
        val tracker = network(tab)
        val focus = when (val f = focusField(tab, ref, snapshotId))
        {
            is Focus.Fail -> return f.result
            is Focus.Ok -> f
        }
        // Captured from the focus step, so a page move caused by focusing is reported even after
        // typing.
        val relocatedTo = focus.relocatedTo
        // A null argument reads the currently focused element.
        val field = script(tab).fieldValue(null)
        // the focused element is not a field, so there is nothing to type into.
        if (field is FieldValue.NotAField) return ActionResult.Failed(
            if (ref == null) "no_focus" else "not_editable",
        )
        // A null from typeAndVerify means focus left the target, reported as focus_moved just like
        // the password check.
        val verdict = if (field is FieldValue.Password)
        {
            // a password field is never read back, so its verification stays unknown.
            if (!stillFocused(tab, focus.target)) return ActionResult.Failed("focus_moved")
            write(tab, text)
            Verification.UNKNOWN
        }
        else typeAndVerify(tab, text, focus.target)
            ?: return ActionResult.Failed("focus_moved")

        val settled = settle(tab, tracker)
        return ActionResult.Ok(
            navigated = relocatedTo != null,
            navigatedUrl = relocatedTo,
            verification = verdict,
            password = field is FieldValue.Password,
            authShapedPage = settled,
        )
    }
}
