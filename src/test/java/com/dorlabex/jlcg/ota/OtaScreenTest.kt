/*
 * The OTA page as the app joins it: MainActivity, Device tab, connect to the charger stand-in,
 * "固件升级", pick a .bin, authenticate at the prompt, upgrade to done; then pick a .ufw and run
 * the module upgrade to done.
 */
package com.dorlabex.jlcg.ota

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorlabex.jlcg.App
import com.dorlabex.jlcg.MainActivity
import com.dorlabex.jlcg.ble.BleManager
import com.dorlabex.jlcg.pass
import com.dorlabex.jlcg.perm.requiredBlePermissions
import com.dorlabex.jlcg.protocol.Auth
import com.dorlabex.jlcg.stubs.charger.FakeCharger
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtaScreenTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)
    @get:Rule
    val files = TemporaryFolder()
    private lateinit var activity: Activity


    /**
     * The unmerged tree is searched, so a text inside a merged button still counts.
     */
    private fun has(text: String) = rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Scrolls [text] into view where it sits in a scrolling page, then clicks it. */
    private fun tap(text: String) {
        val node = rule.onAllNodes(hasText(text), useUnmergedTree = true).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
        // The 200 ms pass lets the click's effects and recomposition run before the next step.
        rule.pass(200)
    }

    private fun waitFor(text: String) {
        // There are up to 100 tries of 100 ms of looper time each, about 10 s. On failure the
        // error message carries the whole semantics tree.
        repeat(100) { if (has(text)) return; rule.pass(100) }
        error("not shown: $text; screen: " + rule.onAllNodes(isRoot()).onFirst().printToString())
    }

    /** Answers the open file picker with [bytes] saved as [name]. */
    private fun pick(name: String, bytes: ByteArray) {
        val file = files.newFile(name).apply { writeBytes(bytes) }
        // This takes the picker intent the app started for a result and replies to that same
        // request with the file's URI.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.pass(200)
    }

    @After
    fun disconnect() {
        // The link is reached statically through BleManager, so it is closed after each test and
        // given 300 ms to finish.
        BleManager.link.disconnect()
        rule.pass(300)
    }

    @Test
    fun upgradesChargerThenModuleFromOtaPage() {
        val app = ApplicationProvider.getApplicationContext<App>()
        // The permissions are granted before launch, so the app finds them already held.
        shadowOf(app).grantPermissions(*requiredBlePermissions())
        val charger = FakeCharger.install(app)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.pass(300)
        tap("设备")
        waitFor("JLCG-7230")
        tap("JLCG-7230")
        waitFor("固件升级")
        tap("固件升级")

        // The fixed seed gives the same 4000 bytes on every run.
        val fw = Random(6).nextBytes(4000)
        waitFor("选择固件文件")
        tap("选择固件文件")
        pick("JLCG_V1.2.6.bin", fw)
        // The bytes are random, so the V1.2.6 shown must come from the file name.
        waitFor("固件版本 V1.2.6")
        tap("开始升级（需认证）")
        rule.onAllNodes(hasSetTextAction() and hasText("设备密码")).onFirst().performTextReplacement(Auth.DEFAULT_PASSWORD)
        tap("认证")
        tap("开始升级")
        waitFor("完成")
        assertArrayEquals(fw, charger.otaSide.installedImage)
        // After install, register 1311 reads 0x0126, the digits of V1.2.6.
        assertEquals(0x0126, charger.register(1311))
        tap("完成")

        val ufw = Random(7).nextBytes(3000)
        tap("选择 .ufw 文件")
        pick("module.ufw", ufw)
        tap("开始模块升级")
        waitFor("完成")
        assertArrayEquals(ufw, charger.rcspReceived.toByteArray())
    }
}
