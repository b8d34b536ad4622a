/*
 * Pairs a protocol with its base URL and an optional reasoning field, and gives a per-protocol
 * normalized URL.
 */
package com.pelberio.mika.core.model

data class ModelEndpoint(val protocol: ModelProtocol, val baseUrl: String, val reasoningField: String? = null) {
  /**
   * The base URL with surrounding whitespace and trailing `/` dropped, and for some protocols the
   * version suffix removed as well.
   */
  val adapterBaseUrl: String
    get() {
      val trimmed = baseUrl.trim().trimEnd('/')
      return when (protocol) {
        ModelProtocol.ChatCompletions, ModelProtocol.Responses -> trimmed
        ModelProtocol.Messages -> trimmed.removeSuffix("/v1")
        ModelProtocol.GenerateContent -> trimmed.removeSuffix("/v1beta")
      }
    }
}
