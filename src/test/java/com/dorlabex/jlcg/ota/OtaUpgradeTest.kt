/*
 * Runs both firmware upgrades against the charger stand-in under Robolectric's Bluetooth shadows:
 * the charger OTA (OtaCharger, started as the OTA screen starts it) in stop-and-wait and window
 * mode up to stage 3 (also with stageless progress frames), a corrupted image ending in error, a user stop ending idle, and the module
 * upgrade (JlRcspOtaManager over the jl_bt_ota stand-in) up to done. Everything runs on the main
 * looper, which the test pumps, as in the app.
 */
package com.dorlabex.jlcg.ota

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.protocol.Auth
import com.dorlabex.jlcg.stubs.charger.FakeCharger
import com.dorlabex.jlcg.ui.screens.parseFirmwareVersionBcd
import com.dorlabex.jlcg.ui.screens.runOtaStageOne
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OtaUpgradeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /** The managers' scope, as BleManager builds it. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** Button presses: dispatched on the main looper, as Compose's coroutine scope does. */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var charger: FakeCharger
    private lateinit var link: BleLink

    /** Pumps the main looper (and lets real time pass for the SDK stand-in's worker) until [done]. */
    private fun pumpUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        }
    }

    @Before
    fun connectAndAuthenticate() {
        charger = FakeCharger.install(app)
        link = BleLink(app)
        val job = uiScope.launch { link.connect(charger.address); link.authenticate(Auth.DEFAULT_PASSWORD) }
        pumpUntil("connect") { job.isCompleted }
        assertTrue(link.authenticated.value)
    }

    /** Starts the charger upgrade as the OTA screen does and waits for the end of stage one. */
    private fun startChargerUpgrade(ota: OtaCharger, fw: ByteArray, fileName: String) {
        val job = uiScope.launch { runOtaStageOne(ota, fw, app, mutableStateOf(fileName), mutableStateOf(false)) }
        pumpUntil("stage one") { job.isCompleted }
    }

    private fun assertUpgradeDone(ota: OtaCharger, fw: ByteArray) {
        pumpUntil("done") { ota.ui.value.phase == "done" }
        assertEquals(3, ota.ui.value.stage)
        assertEquals(100, ota.ui.value.percent)
        assertArrayEquals(fw, charger.otaSide.installedImage)
    }

    @Test
    fun chargerUpgradeStopAndWaitReachesDone() {
        charger.otaSide.windowCapable = false
        val ota = OtaCharger(link, scope)
        val fw = Random(1).nextBytes(3000)
        startChargerUpgrade(ota, fw, "JLCG_V1.2.3.bin")
        assertUpgradeDone(ota, fw)
        // 文件名中的版本经 START 送达，完成后成为充电器当前版本
        assertEquals(0x0123, charger.register(1311))
    }

    @Test
    fun chargerUpgradeWindowModeReachesDone() {
        val ota = OtaCharger(link, scope)
        val fw = Random(2).nextBytes(5000)   // 两整窗 + 一个残窗
        startChargerUpgrade(ota, fw, "JLCG_V1.2.4.bin")
        assertUpgradeDone(ota, fw)
    }

    @Test
    fun progressWithoutStageStillEndsStageOneAndDone() {
        // Older firmware: 0x70 has no stage byte, so the final complete is what ends the verify wait.
        charger.otaSide.progressWithStage = false
        val ota = OtaCharger(link, scope)
        val fw = Random(8).nextBytes(2000)
        startChargerUpgrade(ota, fw, "JLCG_V1.2.7.bin")
        assertEquals("阶段一完成，升级将在设备侧继续，可离开页面（保持设备供电）", ShadowToast.getTextOfLatestToast())
        assertUpgradeDone(ota, fw)
    }

    @Test
    fun corruptedImageFailsCrcAndEndsInError() {
        charger.otaSide.corruptImageOffset = 777
        val ota = OtaCharger(link, scope)
        startChargerUpgrade(ota, Random(3).nextBytes(2000), "JLCG_V1.2.5.bin")
        assertEquals("error", ota.ui.value.phase)
        assertEquals(null, charger.otaSide.installedImage)
    }

    @Test
    fun stopMidTransferShowsIdleMessage() {
        val ota = OtaCharger(link, scope)
        scope.launch { ota.ui.first { it.phase == "transfer" && it.percent > 5 }; ota.abort("user") }
        val job = uiScope.launch { runOtaStageOne(ota, Random(4).nextBytes(60_000), app, mutableStateOf(null), mutableStateOf(true)) }
        pumpUntil("stage one ends") { job.isCompleted }
        assertEquals("idle", ota.ui.value.phase)
        assertEquals("已停止升级，设备将自动恢复原固件", ota.ui.value.message)
    }

    @Test
    fun moduleUpgradeReportsProgressAndDone() {
        val jl = JlRcspOtaManager(app, link, scope)
        val seen = mutableListOf<JlRcspOtaManager.UiState>()
        scope.launch { jl.ui.collect { seen += it } }
        val ufw = Random(5).nextBytes(4000)
        jl.startUpgrade(ufw)
        pumpUntil("module done") { jl.ui.value.phase == "done" }
        assertTrue(seen.any { it.phase == "working" && it.percent in 1..99 })
        assertEquals(100, jl.ui.value.percent)
        assertArrayEquals(ufw, charger.rcspReceived.toByteArray())
    }

    @Test
    fun firmwareVersionComesFromFileName() {
        assertEquals(0x0123, "JLCG_V1.2.3.bin".parseFirmwareVersionBcd())
        assertNull("charger_release.bin".parseFirmwareVersionBcd())
    }
}
