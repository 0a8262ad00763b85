/*
 * Stand-in for the jl_bt_ota SDK's BLE connection parameters. The connection is BleLink's, so
 * the stand-in carries none.
 */
package com.jieli.jl_bt_ota.model.ble;

public class BleConnectParam {
}
