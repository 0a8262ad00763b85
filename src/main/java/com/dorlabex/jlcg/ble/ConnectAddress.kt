/*
 * Connects this link to the given address by calling connectInternal with zero.
 */
package com.dorlabex.jlcg.ble

internal suspend fun BleLink.connectAddress(address: String) = connectInternal(address, 0)
