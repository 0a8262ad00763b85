/*
 * Shows one manual in a WebView, with a header that carries the title, version and size metadata
 * plus A-/A+ font controls. The manual is looked up by id in the repository state, its text is
 * loaded, and then the page is rendered either as a converted Markdown document or as raw HTML
 * with mobile CSS injected. Several effects share the WebView held in webRef and act once both the
 * view and the text exist. They render the content, scroll to an optional anchor after a short
 * delay, and apply font scaling. The view is torn down when the screen leaves composition.
 */
package com.dorlabex.jlcg.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dorlabex.jlcg.content.ContentRepository
import com.dorlabex.jlcg.content.ManualRef
import com.dorlabex.jlcg.content.MarkdownHtml
import com.dorlabex.jlcg.content.PortalApi
import com.dorlabex.jlcg.ui.theme.Design

/**
 * 说明书阅读页：把内容渲染进 WebView，并支持锚点滚动与字号调节。
 *
 * WebView JS 锚点：scrollIntoView 要目标元素已在 DOM 中。加载完成后延迟
 * 280ms 再 evaluate，给页面布局一个稳定窗口。
 */
@Composable
fun DocsScreen(
    docId: String,
    anchor: String?,
    onBack: () -> Unit,
) {
    // Collected as state, so the manual lookup below reruns whenever the repository publishes a
    // new manuals list.
    val state by ContentRepository.state.collectAsState()
    val manual = state.manuals.find { it.id == docId }
    // Keying remember on docId resets the text, loaded flag, font scale and WebView reference when
    // another manual is opened. A null text means the manual is still loading, and a blank text
    // means no content is available.
    var text by remember(docId) { mutableStateOf<String?>(null) }
    var loaded by remember(docId) { mutableStateOf(false) }
    var fontScale by remember(docId) { mutableFloatStateOf(1f) }
    // fontScale 每次 ± 0.15，范围 0.85 ~ 1.60。

    // WebView 引用，渲染、滚动锚点与调字号时从这里取。
    var webRef by remember(docId) { mutableStateOf<WebView?>(null) }

    LaunchedEffect(docId) {
        // An unknown docId ends with empty text and loaded set to true, so the body shows the
        // unavailable message instead of the spinner.
        if (manual == null) {
            text = ""
            loaded = true
            return@LaunchedEffect
        }
        // Clearing text first brings back the spinner branch while loadDoc runs.
        text = null
        loaded = false
        val payload = ContentRepository.loadDoc(manual)
        text = payload.text
        loaded = true
    }

    // WebView 已创建且内容已就绪时，把内容渲染进去。
    LaunchedEffect(text) {
        val raw = text ?: return@LaunchedEffect
        // Usually the WebView does not exist yet when text first arrives, because the AndroidView
        // is only composed once text is non-blank. In that case the factory does the first render
        // itself.
        val wv = webRef ?: return@LaunchedEffect
        renderDoc(wv, raw, manual, fontScale)
    }

    // 内容加载完成后，延迟 280ms 再滚动到锚点。
    LaunchedEffect(loaded, anchor, webRef) {
        // webRef is a key, so this effect reruns once the factory stores the view, even if loaded
        // was already true.
        val wv = webRef ?: return@LaunchedEffect
        if (loaded && !anchor.isNullOrBlank()) {
            // 去掉单引号，避免破坏 JS 字符串
            wv.postDelayed({
                // The anchor is placed inside a single-quoted JS string with its apostrophes
                // removed. The script returns 1, and the result callback is null, so the value is
                // ignored.
                wv.evaluateJavascript(
                    "(function(){var e=document.getElementById('${anchor.replace("'","")}');" +
                        "if(e){e.scrollIntoView();}return 1;})()",
                    null,
                )
            }, 280)
        }
    }

    // 字号调整：非 Markdown 用 textZoom，Markdown 直接改 body 字号。
    LaunchedEffect(fontScale) {
        val wv = webRef ?: return@LaunchedEffect
        // Markdown, or a missing manual, falls to the else branch. For example, a scale of 1.15
        // sets the body font to about 18.4px, from 16 × 1.15, while other HTML uses textZoom of
        // about 115.
        if (manual != null && !manual.isMarkdown) {
            wv.settings.textZoom = (fontScale * 100).toInt()
        } else {
            wv.evaluateJavascript("document.body.style.fontSize='${(16 * fontScale)}px'", null)
        }
    }

    // Keyed on Unit, so this runs only when the screen leaves composition. It blanks and destroys
    // the WebView and then drops the reference so that no later effect uses a destroyed view.
    DisposableEffect(Unit) {
        onDispose {
            webRef?.let {
                it.stopLoading()
                it.loadUrl("about:blank")
                it.destroy()
            }
            webRef = null
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = manual?.title?.takeIf { it.isNotBlank() } ?: "说明书",
                    color = Design.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Empty fields are dropped. A version "2.1" with size "3 MB" shows "版本 2.1 · 3
                // MB", and with neither field set the meta line is omitted.
                val meta = listOfNotNull(
                    manual?.version?.takeIf { it.isNotBlank() }?.let { "版本 $it" },
                    manual?.sizeText?.takeIf { it.isNotBlank() },
                )
                if (meta.isNotEmpty()) {
                    Text(
                        text = meta.joinToString(" · "),
                        color = Design.textTertiary,
                        fontSize = 11.sp,
                    )
                }
            }
            // 字号调节（A- / A+）
            FontStep(
                label = "A-",
                enabled = fontScale > 0.85f,
                onClick = { fontScale = (fontScale - 0.15f).coerceAtLeast(0.85f) },
            )
            // Each step changes the scale by 0.15 and is clamped. From 1.0, four A+ taps reach the
            // 1.60 ceiling, and one A- tap reaches the 0.85 floor, where A- is disabled.
            FontStep(
                label = "A+",
                enabled = fontScale < 1.60f,
                onClick = { fontScale = (fontScale + 0.15f).coerceAtMost(1.60f) },
            )
        }

        when {
            text == null -> {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Design.primary,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "正在打开说明书…",
                        color = Design.textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
            // Reached only for non-null text, so this branch covers a blank or empty result,
            // including the unknown-manual case.
            text.isNullOrBlank() -> {
                Text(
                    text = "说明书内容暂不可用，请联网后重新进入",
                    modifier = Modifier.padding(16.dp),
                    color = Design.textSecondary,
                    fontSize = 13.sp,
                )
            }
            else -> {
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // JavaScript must stay enabled because anchor scrolling and the
                            // Markdown font-size change both run through evaluateJavascript.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = false
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.setSupportZoom(true)
                            settings.builtInZoomControls = true
                            settings.displayZoomControls = false
                            settings.useWideViewPort = true
                            settings.loadWithOverviewMode = true
                            webViewClient = WebViewClient()
                            // 保存引用，供上面的 LaunchedEffect 渲染、滚动与调字号。
                            webRef = this
                            // 已有内容时立即渲染。
                            if (!text.isNullOrBlank()) {
                                // The current fontScale is passed in so that a Markdown document
                                // converted now starts at the scale already chosen.
                                renderDoc(this, text ?: "", manual, fontScale)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Builds the page HTML and loads it with the manual's absolute URL as the base. This lets relative
 * links and images in the content resolve against that URL.
 */
private fun renderDoc(web: WebView, raw: String, manual: ManualRef?, fontScale: Float) {
    // 非 Markdown 的说明书只注入移动端 CSS，其余先转换成 HTML 文档。
    val html = if (manual == null || manual.isMarkdown) {
        // The title and font scale are passed to MarkdownHtml.toHtmlDocument, which builds the
        // full HTML page from the raw text.
        MarkdownHtml.toHtmlDocument(raw, title = manual?.title.orEmpty(), fontScale = fontScale)
    } else {
        injectMobileCss(raw)
    }
    val base = PortalApi.absoluteUrl(manual?.url ?: "")
        .takeIf { it.isNotBlank() }
    // When absoluteUrl gives a blank URL, the data is loaded with a null base URL, so relative
    // references have no origin to resolve against.
    web.loadDataWithBaseURL(base, html, "text/html", "UTF-8", null)
}

/** 给 HTML 注入移动端适配样式：有 </head> 就插在它前面，否则加在最前面。 */
fun injectMobileCss(html: String): String {
    val mobileCss = """
        <style id="jlcg-mobile">
          body { padding: 12px 10px 32px !important; background: #FFFFFF !important; }
          .container { max-width: 100% !important; padding: 14px 12px 20px !important;
                        border-radius: 0 !important; box-shadow: none !important; }
          img, svg { max-width: 100% !important; height: auto !important; }
          table { display: block !important; width: 100% !important; overflow-x: auto !important;
                  -webkit-overflow-scrolling: touch; }
          th, td { padding: 6px 8px !important; word-break: break-word; }
          pre { white-space: pre-wrap !important; word-break: break-all !important; }
        </style>
    """.trimIndent()
    // The check and the replacement are both case-insensitive, and only the first match changes.
    // For example, "<HTML><HEAD></HEAD>" becomes "<HTML><HEAD><style…></style></head>", with the
    // closing tag written in lowercase.
    return if (html.contains("</head>", ignoreCase = true)) {
        html.replaceFirst(Regex("</head>", RegexOption.IGNORE_CASE), "$mobileCss</head>")
    } else {
        mobileCss + html
    }
}

/**
 * A disabled step keeps its text but uses the tertiary color and ignores clicks, which marks the
 * end of the scale range.
 */
@Composable
private fun FontStep(label: String, enabled: Boolean, onClick: () -> Unit) {
    val tint = if (enabled) Design.primary else Design.textTertiary
    Text(
        text = label,
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = tint,
        fontSize = 13.sp,
    )
}
