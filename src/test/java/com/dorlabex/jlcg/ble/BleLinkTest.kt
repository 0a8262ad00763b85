/*
 * Drives BleScanner and BleLink against the charger stand-in under Robolectric's Bluetooth
 * shadows: scan, connect to READY, device info, reconnect after a drop, password, status push,
 * register write/read-back and the unauthenticated write refusal.
 */
package com.dorlabex.jlcg.ble

import android.os.Looper
import com.dorlabex.jlcg.protocol.Auth
import com.dorlabex.jlcg.protocol.Registers
import com.dorlabex.jlcg.stubs.charger.FakeCharger
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleLinkTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var charger: FakeCharger
    private lateinit var link: BleLink

    @Before
    fun setUp() {
        charger = FakeCharger.install(app)
        link = BleLink(app)
    }

    /** Runs [block] off the main thread while pumping the main looper (BleLink writes on Main). */
    private fun <T> drive(block: suspend () -> T): T {
        // The block runs on Dispatchers.Default while this thread idles the main looper every 2
        // ms. Without that pumping, BleLink's writes on Main would never run and the block would
        // never finish. After 10 s of wall time the test fails.
        val job = CoroutineScope(Dispatchers.Default).async { block() }
        val deadline = System.currentTimeMillis() + 10_000
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
            if (System.currentTimeMillis() > deadline) fail("timed out")
        }
        // await returns the block's result or rethrows its exception, which is how
        // writeBeforeAuthIsRefusedWithResult3 gets to catch RegisterException.
        return runBlocking { job.await() }
    }

    private fun connect() = drive { link.connect(charger.address) }

    @Test
    fun scanListsChargerWithAdvertStatus() {
        val scanner = BleScanner(app)
        scanner.start()
        // single() also fails the test if the scan found no device or more than one.
        val dev = scanner.devices.value.single()
        assertEquals(charger.address, dev.address)
        assertEquals("JLCG-7230", dev.name)
        val adv = requireNotNull(dev.advStatus)
        assertEquals(charger.register(1206), adv.chargeStage)
        // The advert scales register 1203 with an integer division first. For example, 7305 / 10
        // gives 730, and 730 / 10.0 gives 73.0, so the last digit is dropped.
        assertEquals(charger.register(1203)!! / 10 / 10.0, adv.outVolt, 1e-9)
    }

    @Test
    fun connectReachesReadyAndReadsDeviceInfo() {
        connect()
        assertEquals(BleLink.State.READY, link.state.value)
        val info = drive { link.readDeviceInfo() }
        assertEquals(FakeCharger.MODEL, info.modelName)
        assertEquals(FakeCharger.FW_VERSION, info.fwVersion)
        assertEquals(90.0, info.modelMaxVolt, 1e-9)
        assertEquals(info, link.deviceInfo.value)
    }

    @Test
    fun unexpectedDropReconnects() {
        connect()
        charger.dropLink()
        // 意外断开后自动重连：日志出现第二次"连接"且回到 READY
        drive { while (link.log.value.count { "连接 ${charger.address}" in it } < 2 || link.state.value != BleLink.State.READY) Thread.sleep(5) }
        // A reconnect does not bring authentication back, so the password has to be sent again
        // after a drop.
        assertFalse(link.authenticated.value)
    }

    @Test
    fun authenticateAcceptsRightPasswordRefusesWrong() {
        connect()
        // A wrong password makes authenticate return false rather than throw, and the
        // authenticated flag stays false.
        assertFalse(drive { link.authenticate("654321") })
        assertFalse(link.authenticated.value)
        assertTrue(drive { link.authenticate(Auth.DEFAULT_PASSWORD) })
        assertTrue(link.authenticated.value)
    }

    @Test
    fun statusPushBecomesStatus() {
        connect()
        // This moves the main looper's clock 1 s ahead before polling, so work scheduled on it
        // within that span runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val status = drive { while (link.status.value == null) Thread.sleep(5); link.status.value!! }
        // Battery voltage is register 1201 / 100. For example, a raw 5460 reads as 54.6.
        assertEquals(charger.register(1201)!! / 100.0, status.batVoltV, 1e-9)
        assertEquals(charger.register(1202)!! / 100.0, status.outCurA, 1e-9)
        assertEquals(ChargeStage.CHARGING, status.chargeStage)
        assertTrue(status.configWindowOpen)
    }

    @Test
    fun registerWriteReadsBack() {
        connect()
        drive { link.authenticate(Auth.DEFAULT_PASSWORD) }
        // The sixteen values go to registers 700 to 715 in order. 0x5460 appears only at offset
        // 14, so readConfig must take btUserMaxCgTime from register 714.
        val regs = listOf(1, 0, 1500, 7300, 1200, 0, 0, 6000, 7300, 200, 1200, 100, 7000, 1, 0x5460, 0)
        drive { link.writeUserConfigRaw(regs) }
        val cfg = drive { link.readConfig() }
        assertEquals(7300, cfg.btUserVoltage)
        assertEquals(1200, cfg.btUserCurrent)
        assertEquals(0x5460, cfg.btUserMaxCgTime)
        // Reading the same sixteen registers back returns the list unchanged, order included.
        assertEquals(regs, drive { link.readRegisters(700, 16) }.values)
        // 自定义参数生效：派生区电压随之变化
        assertEquals(7300, drive { link.readDerived() }.effectiveVoltage)
    }

    @Test
    fun writeBeforeAuthIsRefusedWithResult3() {
        connect()
        try {
            // No authenticate call comes first here, so the write has to be refused.
            drive { link.writeOperation(Registers.OPER_SAVE_ALL) }
            fail("write before auth must throw")
        } catch (e: BleLink.RegisterException) {
            // The refusal arrives as a RegisterException that carries result 3.
            assertEquals(3, e.result)
        }
    }
}
