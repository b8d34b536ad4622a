/*
 * Holds the endpoint URLs that discover resolves; userinfo is optional.
 */
package com.pelberio.mika.core.oauth

data class XaiEndpoints(val deviceUrl: String, val tokenUrl: String, val userinfoUrl: String?)
