/*
 * Command codes for the charger link, grouped into status and device info, OTA transfer with
 * windowed data, progress, retransmit and window ack, MB read and write, and authentication with
 * password change. Each response code is one above its request.
 */
package com.dorlabex.jlcg.ble

object Cmd {
    const val STATUS_PUSH: Int = 0x01
    const val DEVICE_INFO: Int = 0x10

    const val OTA_START: Int = 0x60
    const val OTA_DATA: Int = 0x61
    const val OTA_END: Int = 0x62

    const val DISP_OTA: Int = 0x45

    const val MB_READ_REQ: Int = 0x80
    const val MB_READ_RSP: Int = 0x81
    const val MB_WRITE_REQ: Int = 0x82
    const val MB_WRITE_RSP: Int = 0x83

    // 认证与改密
    const val AUTH_REQ: Int = 0x50
    const val AUTH_RESP: Int = 0x51
    const val CHANGE_PWD: Int = 0x52
    const val CHANGE_PWD_RESP: Int = 0x53

    // OTA 进度 / 重传 / 窗口确认
    const val OTA_PROGRESS: Int = 0x70
    const val OTA_RETRANSMIT: Int = 0x71
    const val OTA_WIN_ACK: Int = 0x72
    // 窗口传输数据
    const val OTA_WIN_DATA: Int = 0x63
}
