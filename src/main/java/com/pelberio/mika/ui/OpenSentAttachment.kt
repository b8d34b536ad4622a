package com.pelberio.mika.ui

import android.content.Context
import android.widget.Toast

/** Opens a sent attachment; shows a toast if it can no longer be opened. */
private suspend fun openSentAttachment(context: Context, conversationId: String, item: AttachmentMessage.Item) {
    // When openSent returns false, the user sees a short toast instead.
    if (!AttachFiles.openSent(context, conversationId, item.path)) Toast.makeText(context, AttachCopy.GONE, Toast.LENGTH_SHORT).show()
}
