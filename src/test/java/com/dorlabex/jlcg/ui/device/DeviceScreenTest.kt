/*
 * Device page tests through MainActivity and the charger stand-in: scan and connect, the password
 * dialogs, the charge settings, the timer and the fault texts of a status push.
 */
package com.dorlabex.jlcg.ui.device

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorlabex.jlcg.App
import com.dorlabex.jlcg.MainActivity
import com.dorlabex.jlcg.ble.BleManager
import com.dorlabex.jlcg.ble.Codec
import com.dorlabex.jlcg.ble.FrameCodec
import com.dorlabex.jlcg.pass
import com.dorlabex.jlcg.perm.requiredBlePermissions
import com.dorlabex.jlcg.protocol.Auth
import com.dorlabex.jlcg.stubs.charger.FakeCharger
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Each test starts on a connected device page: setup grants the BLE permissions, installs
 * FakeCharger, launches MainActivity, taps the scanned device and waits for the model and a
 * charging status. Every UI step is followed by rule.pass, so the main looper can run the BLE
 * callbacks and recompositions that the step triggers.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceScreenTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)

    private lateinit var charger: FakeCharger

    @Before
    fun connect() {
        val app = ApplicationProvider.getApplicationContext<App>()
        // The permissions are granted before MainActivity is launched, so the app already holds
        // them when the device tab is opened.
        shadowOf(app).grantPermissions(*requiredBlePermissions())
        charger = FakeCharger.install(app)
        ActivityScenario.launch(MainActivity::class.java)
        rule.pass(300)
        tap("设备")
        // waitFor polls up to 60 times with a 100 ms pass between checks, so each wait allows at
        // least about 6 s before it fails.
        waitFor("JLCG-7230")
        tap("JLCG-7230")
        waitFor(FakeCharger.MODEL)
        // Waiting for a status text containing 充电中 means each test starts only after a status has
        // reached the screen, not merely after the connection is up.
        waitFor("充电中", substring = true)
    }

    @After
    fun disconnect() {
        // BleManager.link is a shared object that outlives a single test. Each test therefore
        // leaves it disconnected, and the 300 ms pass lets the disconnect callbacks run before the
        // next setup.
        BleManager.link.disconnect()
        rule.pass(300)
    }

    @Test
    fun scanConnectShowsLiveStatusAndDisconnects() {
        assertTrue(has("84.0 V"))
        assertTrue(has("最长充电时间：16小时"))
        tap("断开连接")
        waitFor("JLCG-7230")
        // Once disconnected, the scan list shows the device name again and the model name is gone.
        assertTrue(!has(FakeCharger.MODEL))
    }

    @Test
    fun wrongPasswordKeepsDialogRightPasswordOpensEditor() {
        tap("最高电压")
        waitFor("设备密码认证")
        // 654321 is not the charger's password, so the toast reports the error and the
        // authentication dialog stays open.
        digits("654321")
        assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast())
        assertTrue(has("设备密码认证"))
        digits(Auth.DEFAULT_PASSWORD)
        waitFor("最高电压设置")
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun forgotPasswordResetsThenPasswordChanges() {
        tap("最大电流")
        waitFor("忘记密码？")
        tap("忘记密码？")
        waitFor("设置新密码")
        input("新密码", "246810")
        input("确认新密码", "246810")
        tap("确定")
        waitFor("修改成功", toast = true)
        // The forgot-password reset writes the new password straight into FakeCharger, with no old
        // password asked for.
        assertEquals("246810", charger.password)
        tap("修改设备密码")
        input("旧密码", "246810")
        input("新密码", "135790")
        input("确认新密码", "135790")
        tap("确定")
        rule.pass(500)
        // The change screen shows no text to wait for, so a fixed 500 ms pass gives the write time
        // to reach FakeCharger.
        assertEquals("135790", charger.password)
    }

    @Test
    fun voltageCurrentAndModeAreWrittenAndReadBack() {
        authenticate("最高电压")
        waitFor("最高电压设置")
        tap("自定义最高电压")
        // The field is found by its current text, 960, and 9999 minutes is outside the allowed 0
        // or 5 to 4320 range.
        input("960", "9999")
        waitFor("请输入 0 或 5~4320 之间的分钟数")
        input("9999", "600")
        // A maximum voltage of 200 is refused, so confirm leaves the dialog open; the later 79.8
        // is accepted.
        input("84.0", "200")
        tap("确定")
        assertTrue(has("最高电压设置"))
        input("200", "79.8")
        tap("确定")
        waitFor("79.8 V")
        // The voltage is stored in hundredths (79.8 V becomes 7980) and the time in seconds (600
        // min × 60 = 36000).
        assertEquals(7980, charger.register(703))
        assertEquals(36000, charger.register(714))
        tap("最大电流")
        input("最大电流 A", "20")
        tap("确定")
        waitFor("20.0 A")
        // The current is stored in hundredths as well: 20 A becomes 2000.
        assertEquals(2000, charger.register(704))
        tap("充电模式")
        tap("限制输入功率")
        tap("确定")
        waitFor("小区限功率")
        assertEquals(1, charger.register(701))
    }

    @Test
    fun timerStartsAndCancels() {
        waitFor("开始定时")
        input("定时时长", "30")
        tap("开始定时")
        waitFor("设备密码认证")
        digits(Auth.DEFAULT_PASSWORD)
        waitFor("取消定时")
        // Either 30 or 29 minutes is accepted, because the countdown may tick during the waits.
        assertTrue(has("剩余 30分钟", substring = true) || has("剩余 29分钟", substring = true))
        assertEquals(1, charger.register(1400))
        tap("取消定时")
        waitFor("开始定时")
        assertEquals(0, charger.register(1400))
    }

    @Test
    fun statusPushShowsErrorAndAlarmText() {
        // A 0x01 push with error 0x0102 and alarm 0x0004 arrives on FF01 through the link's own notify path.
        val payload = ByteArray(33).also { it[11] = 2; it[31] = 0x02 }
        // The error code goes big-endian at offset 14 and the alarm code at offset 16 of the
        // payload. FrameCodec.build wraps the payload as command 0x01.
        Codec.writeU16BE(payload, 14, 0x0102)
        Codec.writeU16BE(payload, 16, 0x0004)
        BleManager.link.onNotify(BleManager.link.charStatus!!, FrameCodec.build(0x01, payload, 1))
        waitFor("错误码: 0x0102")
        assertTrue(has("告警码: 0x0004"))
    }

    private fun authenticate(row: String) {
        tap(row)
        waitFor("设备密码认证")
        digits(Auth.DEFAULT_PASSWORD)
    }

    /** Keypad keys, looked up inside the dialog (the page behind shows digits too). */
    private fun digits(pwd: String) = pwd.forEach {
        // Only keys inside the dialog match. onFirst then picks the first match, and each press
        // gets a 100 ms pass.
        rule.onAllNodes(hasText(it.toString()) and hasAnyAncestor(isDialog())).onFirst().performClick()
        rule.pass(100)
    }

    /**
     * useUnmergedTree finds texts that are merged into a parent node, such as a label inside a
     * clickable row.
     */
    private fun has(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        // If several nodes carry the text, the first one in tree order is the one tapped.
        val node = rule.onAllNodes(hasText(text)).onFirst()
        // Nodes below the fold are scrolled into the window first, and the scroll settles.
        runCatching { node.performScrollTo(); rule.pass(100) }
        node.performClick()
        rule.pass(200)
    }

    private fun input(label: String, text: String) {
        // hasText also matches a field's current editable text, so a field can be found by its
        // label or by the value it holds.
        val node = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst()
        runCatching { node.performScrollTo() }
        node.performTextReplacement(text)
        rule.pass(100)
    }

    private fun waitFor(text: String, substring: Boolean = false, toast: Boolean = false) {
        repeat(60) {
            // A newly shown dialog gets a moment before the first touch.
            if (if (toast) ShadowToast.getTextOfLatestToast() == text else has(text, substring)) return rule.pass(300)
            rule.pass(100)
        }
        // On timeout, the texts from every root are collected, dialog windows included, so the
        // failure message lists what was on screen.
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) { n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }; n.children.forEach(::walk) }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        error("not shown: $text; screen: $texts; toast: ${ShadowToast.getTextOfLatestToast()}")
    }

}
