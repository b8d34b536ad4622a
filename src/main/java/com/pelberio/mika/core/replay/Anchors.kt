package com.pelberio.mika.core.replay

import kotlinx.serialization.Serializable

/** What identifies a screen around a recorded step: its app and some texts shown on it. */
@Serializable
data class Anchors(val packageName: String?, val texts: List<String>)
