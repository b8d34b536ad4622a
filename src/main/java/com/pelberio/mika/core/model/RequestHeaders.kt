package com.pelberio.mika.core.model

import okhttp3.Request

/** Adds each of [headers] to the request (replacing a header of the same name). */
fun Request.Builder.withHeaders(headers: Map<String, String>): Request.Builder = apply {
    headers.forEach { (name, value) -> header(name, value) }
}
