/*
 * Stand-in for the jl_bt_ota SDK's Bluetooth event callback: only onConnection, which
 * BluetoothOTAManager calls on the main thread for each connection state it is told of.
 */
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

public abstract class BtEventCallback {
    public void onConnection(BluetoothDevice device, int status) {
    }
}
