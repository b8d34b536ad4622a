package com.pelberio.mika.core.cap.mcp

/** OAuth client credentials; the secret is optional. */
data class McpOAuthRegistration(val clientId: String, val clientSecret: String?)
