/*
 * Returns true only for READY or DISCONNECTED; every other state returns false.
 */
package com.dorlabex.jlcg.ble

internal fun isFinalState(s: BleLink.State) =
    s == BleLink.State.READY || s == BleLink.State.DISCONNECTED
