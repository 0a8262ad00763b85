/*
 * Composes the product list, product detail, manual and fault screens alone on a bare
 * ComponentActivity. The FakePortal is rooted at an empty temporary folder, so everything shown
 * has to come from the app's bundled content. The compose rule is reached only through the rule
 * chain, which registers the activity before launching it. Each test sets its content and, where
 * loading is asynchronous, waits up to 5 s for a text or a WebView before checking nodes or the
 * loaded HTML.
 */
package com.dorlabex.jlcg.content

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorlabex.jlcg.registerComponentActivity
import com.dorlabex.jlcg.stubs.portal.FakePortal
import com.dorlabex.jlcg.ui.screens.DocsScreen
import com.dorlabex.jlcg.ui.screens.FaultCheckScreen
import com.dorlabex.jlcg.ui.screens.ProductDetailScreen
import com.dorlabex.jlcg.ui.screens.ProductListScreen
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The product, manual and fault pages on the bundled content, with a portal that has no files. */
@RunWith(RobolectricTestRunner::class)
class ContentScreensTest {

    /** Effects run on the main thread as in the app, so code after withContext(IO) is back on it. */
    @OptIn(ExperimentalTestApi::class)
    private val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

    /**
     * The compose rule is private and not annotated, so this chain alone runs it, with the
     * ComponentActivity registration wrapped around it.
     */
    @get:Rule
    val rules: RuleChain = registerComponentActivity(rule)

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var portal: FakePortal

    @Before
    fun setUp() {
        // The empty folder means the portal has no files to serve.
        portal = FakePortal.start(tmp.newFolder())
    }

    @After
    fun tearDown() = portal.stop()

    /**
     * The activity is returned so tests can search its window for the WebView.
     */
    private fun show(content: @Composable () -> Unit): ComponentActivity = rule.activity.also { rule.setContent(content) }

    /**
     * This is a depth-first search that returns the first WebView found, or null if none exists
     * yet.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findWebView() } }

    @Test
    fun productListOpensDetailWithSpecs() {
        show {
            var model by remember { mutableStateOf<String?>(null) }
            // A null model shows the list. onOpen stores the tapped model, which switches to the
            // detail, and onBack clears it again.
            model?.let { ProductDetailScreen(it, onBack = { model = null }) }
                ?: ProductListScreen(onBack = {}, onOpen = { model = it })
        }
        rule.onNodeWithText("BX-4820 智能充电器").performClick()
        // The detail loads asynchronously, so the test waits for a text from its specs; after 5000
        // ms waitUntil throws.
        rule.waitUntil(5000) { rule.onAllNodesWithText("CC / CV / 浮充").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("输出电流").assertExists()
        // BX chargers are voltage-adjustable: their rated-voltage row is hidden.
        rule.onAllNodesWithText("额定电压").assertCountEquals(0)
    }

    @Test
    fun unknownModelShowsNoDetailCard() {
        show { ProductDetailScreen("NONE", onBack = {}) }
        // A model found in no source shows this placeholder instead of a detail card.
        rule.waitUntil(5000) { rule.onAllNodesWithText("暂无该型号详情").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun manualOpensWithItsText() {
        val activity = show { DocsScreen(docId = "user-manual", anchor = "充电操作", onBack = {}) }
        // The WebView appears only once the manual text has loaded.
        rule.waitUntil(5000) { activity.window.decorView.findWebView() != null }
        // The page is loaded with loadDataWithBaseURL, so its HTML can be read from the shadow.
        // The h2 id matches the anchor passed in.
        val html = shadowOf(activity.window.decorView.findWebView()).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("<h2 id=\"充电操作\">") && html.contains("先连接电池，再接通交流电源。"))
    }

    @Test
    fun faultPageListsFaults() {
        show { FaultCheckScreen(onBack = {}) }
        // The fault list is checked right after composition, without waiting.
        rule.onNodeWithText("故障自查").assertExists()
        rule.onNodeWithText("过流保护").assertExists()
        rule.onNodeWithText("处理：检查温度传感器连线，联系售后检修。").assertExists()
    }
}
