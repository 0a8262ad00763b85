/*
 * Builds the password frames for the device and reads the result codes of its replies. Both auth
 * builders go through buildPwdFrame, which appends a two-byte checksum to the password bytes, xors
 * the body with PUBLIC_KEY and wraps it with FrameCodec.build and the caller's sequence number.
 * The change-password builder follows the same steps with old and new passwords. A wrong-length
 * password makes require throw IllegalArgumentException before any frame is built.
 */
package com.dorlabex.jlcg.protocol

import com.dorlabex.jlcg.ble.Cmd
import com.dorlabex.jlcg.ble.Codec
import com.dorlabex.jlcg.ble.FrameCodec

/**
 * 密码相关帧：认证(0x50)、修改密码(0x52)、厂家密码。
 * 认证/改密的 payload 是 [密码+CRC] 再与公共密钥 xor 加密，所以单独成帧。
 */
object Auth {
    /** JL 公共加密密钥（密码 xor 变换）。 */
    val PUBLIC_KEY: ByteArray = "JLDC8888".toByteArray(Charsets.US_ASCII)

    /** 默认用户密码。 */
    const val DEFAULT_PASSWORD = "123456"

    /**
     * 认证帧(0x50)。密码必须为 6 位，payload=密码 ASCII + CRC16/MODBUS(BE)，再与 PUBLIC_KEY xor。
     */
    fun buildAuthFrame(password: String, seq: Int): ByteArray {
        require(password.length == 6) { "密码必须为 6 位" }
        return buildPwdFrame(Cmd.AUTH_REQ, password, seq)
    }

    /** 厂家认证：固定密码 82767285（长度 8）。 */
    const val VENDOR_PASSWORD = "82767285"

    /**
     * 厂家认证帧(0x50)。密码必须为 8 位，默认使用 [VENDOR_PASSWORD]。
     */
    fun buildVendorAuthFrame(seq: Int, password: String = VENDOR_PASSWORD): ByteArray {
        require(password.length == 8) { "厂家密码必须为 8 位" }
        return buildPwdFrame(Cmd.AUTH_REQ, password, seq)
    }

    /** 内部：构造 [密码ASCII + CRC16 BE] 再 XOR PUBLIC_KEY 后封帧。 */
    private fun buildPwdFrame(cmd: Int, password: String, seq: Int): ByteArray {
        val pwd = ByteArray(password.length) { password[it].code.toByte() }
        // The two trailing zero bytes hold the checksum, so a 6-character password gives an 8-byte
        // body.
        val body = pwd + ByteArray(2)
        // The checksum covers only the password bytes and is written right after them.
        Codec.writeU16BE(body, pwd.size, Codec.crc16Modbus(body, 0, pwd.size))
        // The xor runs after the checksum is written, so the checksum is computed over the plain
        // bytes.
        return FrameCodec.build(cmd, Codec.xorCipher(body, PUBLIC_KEY), seq)
    }

    /**
     * 修改密码帧(0x52)：payload=旧6 + 新6 + CRC16 BE(2)，与公钥 xor。
     */
    fun buildChangePwdFrame(oldPwd: String, newPwd: String, seq: Int): ByteArray {
        require(oldPwd.length == 6 && newPwd.length == 6) { "密码必须为 6 位" }
        // The body is 14 bytes: 6 old, 6 new and a 2-byte checksum at offset 12.
        val body = ByteArray(14)
        for (i in 0 until 6) body[i] = oldPwd[i].code.toByte()
        for (i in 0 until 6) body[6 + i] = newPwd[i].code.toByte()
        Codec.writeU16BE(body, 12, Codec.crc16Modbus(body, 0, 12))
        return FrameCodec.build(Cmd.CHANGE_PWD, Codec.xorCipher(body, PUBLIC_KEY), seq)
    }

    /** 认证响应解析：payload 至少 2 字节时返回首字节结果码，否则 null。 */
    fun parseAuthResponse(payload: ByteArray): Int? =
        if (payload.size >= 2) {
            // The mask gives 0..255, so a byte 0x80 reads as 128, not -128.
            payload[0].toInt() and 0xFF
        } else {
            null
        }

    /** 修改密码响应：payload[0] 为结果码（0 成功/1 旧密码错/2 格式错/3 写Flash失败）。 */
    fun parseChangePwdResponse(payload: ByteArray): Int? =
        if (payload.isNotEmpty()) {
            payload[0].toInt() and 0xFF
        } else {
            null
        }

    /**
     * Codes 0 to 3 get fixed text. Any other code, including a negative one, shows the number in
     * the generic failure text.
     */
    fun changePwdResultText(result: Int): String =
        when (result) {
            0 -> "修改成功"
            1 -> "旧密码错误，无法修改"
            2 -> "新密码格式错误"
            3 -> "写入Flash失败，请重试"
            else -> "修改密码失败($result)"
        }
}
