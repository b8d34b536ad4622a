package com.pelberio.mika.voice

/** Doubao speech credentials: an API key (new console) or an app id with its access key (legacy). */
data class DoubaoCredentials(val apiKey: String, val appId: String, val accessKey: String) {
    val valid: Boolean get() = apiKey.isNotBlank() || (appId.isNotBlank() && accessKey.isNotBlank())
}
