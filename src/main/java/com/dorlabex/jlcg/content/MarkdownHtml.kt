/*
 * Converts a Markdown manual into one complete HTML page for DocsScreen's WebView, through
 * commonmark. Every heading gets an id made from its text, so the DocSection ids a manual lists
 * can be reached with getElementById; the page carries the manual title and a body font size of
 * 16px times the chosen font scale.
 */
package com.dorlabex.jlcg.content

import org.commonmark.node.Heading
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.AttributeProvider
import org.commonmark.renderer.html.HtmlRenderer
import org.commonmark.renderer.text.TextContentRenderer

/**
 * Markdown → 完整 HTML 页面。
 *
 * 标题 id 规则：标题文字去首尾空白、转小写，去掉字母/数字/空白/-/_ 以外的字符，空白换成 "-"
 * （"1. 安全须知" → "1-安全须知"），与说明书 sections 的 id 一致。
 */
object MarkdownHtml {

    private val parser = Parser.builder().build()

    private val plainText = TextContentRenderer.builder().build()

    private val renderer = HtmlRenderer.builder()
        .attributeProviderFactory {
            AttributeProvider { node, _, attributes ->
                if (node is Heading) attributes["id"] = anchorOf(plainText.render(node))
            }
        }
        .build()

    /** 标题文字 → 锚点 id。 */
    fun anchorOf(heading: String): String =
        heading.trim().lowercase()
            .replace(Regex("[^\\p{L}\\p{N}\\s_-]"), "")
            .replace(Regex("\\s+"), "-")

    fun toHtmlDocument(raw: String, title: String, fontScale: Float): String {
        val body = renderer.render(parser.parse(raw))
        val safeTitle = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return """<!DOCTYPE html>
<html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>$safeTitle</title>
<style>
body { font-size: ${16 * fontScale}px; line-height: 1.7; color: #122019; padding: 12px 14px 32px; margin: 0; }
img { max-width: 100%; height: auto; }
table { border-collapse: collapse; display: block; overflow-x: auto; }
th, td { border: 1px solid #DDE9E3; padding: 6px 8px; }
pre { white-space: pre-wrap; word-break: break-all; }
</style></head>
<body>
$body</body></html>
"""
    }
}
