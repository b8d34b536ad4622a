package com.pelberio.mika.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

/** Opens a sent attachment; shows a toast if it can no longer be opened. */
internal suspend fun openSentAttachment(context: Context, conversationId: String, item: AttachmentMessage.Item, show: (Uri, String) -> Unit) {
    // When openSent returns false, the user sees a short toast instead.
    if (!AttachFiles.openSent(context, conversationId, item.path, show)) Toast.makeText(context, AttachCopy.GONE, Toast.LENGTH_SHORT).show()
}
