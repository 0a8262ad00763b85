/*
 * Stand-in for the jl_bt_ota SDK's upgrade configuration: the fields JlRcspOtaManager sets, as
 * getter/setter pairs so Kotlin sees them as properties. BluetoothOTAManager.startOTA reads the
 * firmware bytes and the MTU from it.
 */
package com.jieli.jl_bt_ota.model;

import com.jieli.jl_bt_ota.model.ble.BleConnectParam;

public class BluetoothOTAConfigure {
    private int priority;
    private boolean useAuthDevice;
    private boolean needChangeMtu;
    private int mtu = 23;
    private boolean useReconnect;
    private BleConnectParam bleConnectParam;
    private byte[] firmwareFileData;

    public static BluetoothOTAConfigure createDefault() {
        return new BluetoothOTAConfigure();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean getUseAuthDevice() {
        return useAuthDevice;
    }

    public void setUseAuthDevice(boolean useAuthDevice) {
        this.useAuthDevice = useAuthDevice;
    }

    public boolean getNeedChangeMtu() {
        return needChangeMtu;
    }

    public void setNeedChangeMtu(boolean needChangeMtu) {
        this.needChangeMtu = needChangeMtu;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public boolean getUseReconnect() {
        return useReconnect;
    }

    public void setUseReconnect(boolean useReconnect) {
        this.useReconnect = useReconnect;
    }

    public BleConnectParam getBleConnectParam() {
        return bleConnectParam;
    }

    public void setBleConnectParam(BleConnectParam bleConnectParam) {
        this.bleConnectParam = bleConnectParam;
    }

    public byte[] getFirmwareFileData() {
        return firmwareFileData;
    }

    public void setFirmwareFileData(byte[] firmwareFileData) {
        this.firmwareFileData = firmwareFileData;
    }
}
