/*
 * Renders Markdown with MarkdownHtml.toHtmlDocument and checks two things. Every section id listed
 * in the bundled content JSON must appear as an h2 id in the rendered bundled manual. A small
 * input must come out as a full HTML page with an escaped title, a scaled font size and slug
 * heading ids.
 */
package com.dorlabex.jlcg.content

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownHtmlTest {

    @Test
    fun bundledManualHeadingsCarryTheSectionIds() {
        val html = MarkdownHtml.toHtmlDocument(File("src/main/assets/manual_default.md").readText(), "说明书", 1f)
        // The lazy match captures the body of the first "sections" array; the next line collects
        // every "id" string inside it.
        val sections = Regex(""""sections":\s*\[(.*?)]""").find(File("src/main/assets/content/bundled.json").readText())!!
        val ids = Regex(""""id":\s*"([^"]+)"""").findAll(sections.groupValues[1]).map { it.groupValues[1] }.toList()
        assertTrue(ids.isNotEmpty())
        for (id in ids) assertTrue(id, html.contains("<h2 id=\"$id\">"))
    }

    @Test
    fun wrapsBodyInPageWithTitleAndFontSize() {
        val html = MarkdownHtml.toHtmlDocument("## 1. Hello *World*\n\ntext", "A<B", 1.5f)
        assertTrue(html, html.startsWith("<!DOCTYPE html>"))
        assertTrue(html, html.contains("<title>A&lt;B</title>"))
        // A scale of 1.5 gives 24.0px, which puts the base size at 16px.
        assertTrue(html, html.contains("font-size: 24.0px"))
        // "1. Hello *World*" becomes the id "1-hello-world": the text is lowercased, the dot and
        // asterisks are dropped and the space becomes a hyphen, while the text keeps the emphasis
        // as <em>.
        assertTrue(html, html.contains("<h2 id=\"1-hello-world\">1. Hello <em>World</em></h2>"))
        assertTrue(html, html.contains("<body>\n<h2") && html.trimEnd().endsWith("</body></html>"))
    }
}
