/*
 * Models parsed Markdown as a tree of blocks. Paragraphs, headings and table cells hold styled
 * text, code blocks keep raw strings, and quotes and list items nest further blocks, so a renderer
 * can walk it recursively.
 */
package com.pelberio.mika.ui

import androidx.compose.ui.text.AnnotatedString

internal sealed interface MdBlock {
    data class Para(val text: AnnotatedString) : MdBlock
    data class Heading(val level: Int, val text: AnnotatedString) : MdBlock
    /**
     * Both the info string and the body stay plain text, with no styling applied.
     */
    data class Code(val info: String, val code: String) : MdBlock

    /** 表格：表头与各行单元格。 */
    data class Table(
        val header: List<AnnotatedString>,
        val rows: List<List<AnnotatedString>>,
    ) : MdBlock

    /** 块引用，可嵌套任意 [MdBlock]。 */
    data class Quote(val blocks: List<MdBlock>) : MdBlock

    /**
     * 列表。[start] 为起始编号，可为 null；[tight] 为紧凑列表标记。
     * 每一项是一组块。
     */
    data class ListBlock(
        val start: Int?,
        val tight: Boolean,
        val items: List<List<MdBlock>>,
    ) : MdBlock

    /** 水平分隔线。 */
    data object Rule : MdBlock
}
