/*
 * The GATT services and characteristics of the charger, all 16-bit UUIDs on the Bluetooth base
 * UUID: the charger service FF00 (status, device info, registers, OTA), the auth service FF10
 * (challenge write, result notify), the JL RCSP service AE00, and the CCCD descriptor.
 */
package com.dorlabex.jlcg.ble

import java.util.UUID

/** 充电器 GATT UUID 表。 */
object GattUuids {
    private fun uuid16(short: Int): UUID =
        UUID.fromString("0000%04X-0000-1000-8000-00805F9B34FB".format(short))

    val SERVICE_CHARGER: UUID = uuid16(0xFF00)
    val CHAR_STATUS: UUID = uuid16(0xFF01)        // 0x01 状态推送（notify）
    val CHAR_DEVICE_INFO: UUID = uuid16(0xFF02)   // 0x10 设备信息（read）
    val CHAR_USER_CONFIG: UUID = uuid16(0xFF03)   // 寄存器读写（write + notify）
    val CHAR_OTA: UUID = uuid16(0xFF06)           // 充电器 OTA（write + notify）

    val SERVICE_AUTH: UUID = uuid16(0xFF10)
    val CHAR_AUTH_CHALLENGE: UUID = uuid16(0xFF11) // 认证/改密帧（write）
    val CHAR_AUTH_RESULT: UUID = uuid16(0xFF12)    // 认证结果（notify）

    val SERVICE_JL_OTA: UUID = uuid16(0xAE00)     // 杰理 RCSP

    val CCCD: UUID = uuid16(0x2902)

    /** Subscribed in this order after discovery; FF12 is looked up in the auth service. */
    val NOTIFY_CHARS: List<UUID> = listOf(CHAR_STATUS, CHAR_USER_CONFIG, CHAR_OTA, CHAR_AUTH_RESULT)

    /** 短 UUID 文本，如 "FF01"；用作待应答与重组器的键。 */
    fun shortOf(uuid: UUID): String = "%04X".format((uuid.mostSignificantBits ushr 32) and 0xFFFF)
}
