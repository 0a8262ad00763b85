/*
 * The app shell through MainActivity: the bottom bar reaches each tab, and the discover tab shows
 * the bundled content and opens the product, manual and fault pages, back returning each time.
 */
package com.dorlabex.jlcg.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dorlabex.jlcg.MainActivity
import com.dorlabex.jlcg.stubs.portal.FakePortal
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellNavigationTest {

    /** The portal stand-in (empty folder) is up before MainActivity starts its update check. */
    @get:Rule(order = 0)
    val portal = PortalRule()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun bottomBarReachesEachTab() {
        rule.onNodeWithText("设备").performClick()
        rule.onNodeWithText("我的设备").assertExists()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("调试台").assertExists()
        rule.onNodeWithText("发现").performClick()
        rule.onNodeWithText("产品系列").assertExists()
    }

    @Test
    fun discoverShowsBundledContentAndOpensItsPages() {
        rule.onNodeWithText("示例电源制造厂").assertExists()
        rule.onNodeWithText("内容来源：内置内容", substring = true).assertExists()
        rule.onNodeWithText("APP 上线：支持蓝牙调压与固件升级").assertExists()
        rule.onNodeWithText("电话：400-800-1234").assertExists()

        rule.onNodeWithText("产品选型").performClick()
        rule.onNodeWithText("BX-4820 智能充电器").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("CC / CV / 浮充").fetchSemanticsNodes().isNotEmpty() }
        back()
        back()

        rule.onNodeWithText("BX / LX 系列充电器使用说明书").performScrollTo().performClick()
        rule.onNodeWithText("A+").assertExists()
        back()

        rule.onNodeWithText("故障自查").performScrollTo().performClick()
        rule.onNodeWithText("对照充电器外壳指示灯", substring = true).assertExists()
        back()
        rule.onNodeWithText("产品系列").assertExists()
    }
}

/** Runs the portal stand-in on an empty folder for the length of a test. */
class PortalRule : ExternalResource() {
    private val folder = Files.createTempDirectory("portal").toFile()
    private lateinit var portal: FakePortal
    override fun before() { portal = FakePortal.start(folder) }
    override fun after() { portal.stop(); folder.deleteRecursively() }
}
