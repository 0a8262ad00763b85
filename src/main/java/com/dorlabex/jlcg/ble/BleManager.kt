/*
 * Holds lazily created, process-wide BLE objects, so the scanner, the link and both OTA managers
 * all share one BleLink. Each object is built on first access from App.instance.
 */
package com.dorlabex.jlcg.ble

import com.dorlabex.jlcg.App
import com.dorlabex.jlcg.ota.JlRcspOtaManager
import com.dorlabex.jlcg.ota.OtaCharger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** 扫描、连接与 OTA 的公共引用（均为懒加载单例）。 */
object BleManager {
    val scanner: BleScanner by lazy { BleScanner(App.instance) }
    val link: BleLink by lazy { BleLink(App.instance) }

    /** 充电盒 OTA，运行在主线程的独立作用域上 */
    val otaCharger: OtaCharger by lazy {
        OtaCharger(link, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))
    }

    /** 杰理 RCSP OTA 升级 */
    val jlOta: JlRcspOtaManager by lazy { JlRcspOtaManager(App.instance, link) }

    /**
     * This is true only once the link reports READY, and stays false while the link is still
     * connecting.
     */
    val connected: Boolean get() = link.state.value == BleLink.State.READY
}
