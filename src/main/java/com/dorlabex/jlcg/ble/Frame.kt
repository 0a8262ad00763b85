/*
 * One decoded link frame: the command code, the sequence number that pairs a reply with its
 * request, and the payload between the header and the check bytes.
 */
package com.dorlabex.jlcg.ble

/** 链路帧：cmd、seq（1..255，设备回包原样带回）与 payload。 */
class Frame(val cmd: Int, val seq: Int, val payload: ByteArray)
