/*
 * Holds the constants shared by the BLE advertisement code: the manufacturer-data company ID, a
 * session key, the packet type codes and the minimum status length.
 */
package com.dorlabex.jlcg.ble

object AdvConsts {
    const val COMPANY_ID = 0xACDC                 // 制造商数据ID
    val SESSION_KEY: ByteArray = "000000".toByteArray(Charsets.US_ASCII)

    // packet_type values
    const val PKT_STATUS_BROADCAST = 0x01         // 广播中
    /**
     * Each response code is its request code plus one, e.g. PKT_READ_REQ 0x04 pairs with
     * PKT_READ_RESP 0x05.
     */
    const val PKT_AUTH_REQ = 0x02
    const val PKT_AUTH_RESP = 0x03
    const val PKT_READ_REQ = 0x04
    const val PKT_READ_RESP = 0x05
    const val PKT_WRITE_REQ = 0x06
    const val PKT_WRITE_RESP = 0x07
    const val PKT_BATCH_WRITE_REQ = 0x08
    const val PKT_BATCH_WRITE_RESP = 0x09

    const val STATUS_MIN_LENGTH = 21
}
