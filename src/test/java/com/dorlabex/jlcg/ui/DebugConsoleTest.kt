/*
 * The debug console (Profile -> 调试台) against the charger stand-in: a range read, the fallback
 * to single reads when the range is refused with result 2, and the derived quick read in volts.
 */
package com.dorlabex.jlcg.ui

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dorlabex.jlcg.MainActivity
import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.ble.BleManager
import com.dorlabex.jlcg.stubs.charger.FakeCharger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugConsoleTest {

    @get:Rule(order = 0)
    val portal = PortalRule()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Before
    fun openConsoleConnected() {
        val charger = FakeCharger.install(rule.activity.application)
        // connect() suspends on GATT callbacks posted to the main looper, so the looper is pumped here.
        val job = CoroutineScope(Dispatchers.Default).async { BleManager.link.connect(charger.address) }
        val deadline = System.currentTimeMillis() + 10_000
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
            if (System.currentTimeMillis() > deadline) fail("connect timed out")
        }
        runBlocking { job.await() }
        assertEquals(BleLink.State.READY, BleManager.link.state.value)
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("调试台").performClick()
    }

    /** BleManager.link outlives the test: leave it disconnected for the next one. */
    @After
    fun disconnect() = runBlocking { BleManager.link.disconnectAndWait() }

    private fun read(start: String, count: String) {
        rule.onNodeWithText("起始地址").performTextReplacement(start)
        rule.onNodeWithText("数量").performTextReplacement(count)
        rule.onNodeWithText("读").performScrollTo().performClick()
    }

    private fun awaitText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun readsRegisterRange() {
        read("1300", "17")
        awaitText("读 17 个起=0514：成功 17 个")
        rule.onNodeWithText("1300 · 生效电压(0.01V)  0x20D0 (8400)").assertExists()
    }

    @Test
    fun refusedRangeFallsBackToSingleReads() {
        // 1343 and 1344 are not charger registers, so the range read is refused with result 2.
        read("1340", "5")
        awaitText("读 5 个起=053C：成功 3 个，失败 2 个（范围读被拒 Result=2，已降级为逐个单读）")
        rule.onNodeWithText("1342 · 阶段二握手帧发送累加(10ms节拍)  0x0000 (0)").assertExists()
        rule.onNodeWithText("1343", substring = true).assertExists()
        rule.onAllNodesWithText("FAILED result=2", substring = true).assertCountEquals(2)
    }

    @Test
    fun derivedQuickReadShowsHundredthsAsVolts() {
        rule.onNodeWithText("派生区").performClick()
        awaitText("派生区: 电压84.0V 电流30.0A 上限90.0V/30.0A/2700W")
    }
}
