package com.pelberio.mika.about

/** One published release, as [Releases] reads it from the release feed. */
data class ReleaseInfo(
    val version: String,
    val name: String,
    val notes: String,
    val date: String?,
    val pageUrl: String,
    val apkUrl: String?,
    val apkSize: Long?,
    val apkDigest: String?,
)
