package com.pelberio.mika.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import com.pelberio.mika.ui.theme.MikaTheme
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.parser.Parser

/** Shows [text] as Markdown: paragraphs, headings, lists, emphasis, code and links. */
@Composable
fun MarkdownText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    val linkColor = MikaTheme.colors.accent
    val rendered = remember(text, linkColor) { markdown(text, SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)) }
    Text(rendered, modifier, style = style)
}

private val parser: Parser = Parser.builder().build()

private fun markdown(text: String, link: SpanStyle): AnnotatedString =
    buildAnnotatedString { render(parser.parse(text), link) }

private fun AnnotatedString.Builder.children(node: Node, link: SpanStyle) {
    var child = node.firstChild
    while (child != null) { render(child, link); child = child.next }
}

/** Blocks after the first are set apart: a blank line, or one line break inside a list item. */
private fun AnnotatedString.Builder.block(node: Node) {
    if (length > 0 && node.previous != null) append(if (node.parent is ListItem) "\n" else "\n\n")
}

private fun AnnotatedString.Builder.render(node: Node, link: SpanStyle) {
    val mono = SpanStyle(fontFamily = FontFamily.Monospace)
    when (node) {
        is org.commonmark.node.Text -> append(node.literal)
        is Code -> withStyle(mono) { append(node.literal) }
        is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { children(node, link) }
        is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { children(node, link) }
        is Link -> withLink(LinkAnnotation.Url(node.destination, TextLinkStyles(link))) { children(node, link) }
        is SoftLineBreak -> append(' ')
        is HardLineBreak -> append('\n')
        is Heading -> { block(node); withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { children(node, link) } }
        is FencedCodeBlock -> { block(node); withStyle(mono) { append(node.literal.trimEnd()) } }
        is IndentedCodeBlock -> { block(node); withStyle(mono) { append(node.literal.trimEnd()) } }
        is Paragraph, is BulletList, is OrderedList -> { block(node); children(node, link) }
        is ListItem -> {
            if (node.previous != null) append('\n')
            val list = node.parent
            val index = generateSequence(node.previous) { it.previous }.count()
            append(if (list is OrderedList) "${list.startNumber + index}. " else "• ")
            children(node, link)
        }
        else -> children(node, link)
    }
}
