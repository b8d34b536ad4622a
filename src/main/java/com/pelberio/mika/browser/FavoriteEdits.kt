package com.pelberio.mika.browser

/**
 * 对自动入选清单的修饰：手动置顶 + 隐藏。纯数据。
 *
 * - [pinned]：手动置顶主机，有序。
 * - [hidden]：隐藏的主机，不再参与入选。
 */
data class FavoriteEdits(
    val pinned: List<String> = emptyList(),
    val hidden: Set<String> = emptySet(),
)
