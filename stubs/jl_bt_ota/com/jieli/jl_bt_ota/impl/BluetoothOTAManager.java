/*
 * Stand-in for the jl_bt_ota SDK's BluetoothOTAManager (the vendor SDK is served by no registry),
 * with only the members JlRcspOtaManager calls or overrides. The subclass supplies the connected
 * device and the write path (sendDataToDevice); startOTA sends the configured firmware bytes through
 * it in MTU-sized pieces on a worker thread and reports onStartOTA / onProgress / onStopOTA on the
 * main thread, or onError when a piece cannot be sent. cancelOTA stops the transfer before the next
 * piece and reports onCancelOTA.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BluetoothOTAManager {
    /** onProgress type of the firmware transfer. */
    private static final int PROGRESS_TYPE_UPGRADE = 1;
    private static final int ERROR_NO_FIRMWARE = 1;
    private static final int ERROR_BUSY = 2;
    private static final int ERROR_SEND_FAILED = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BtEventCallback> btCallbacks = new CopyOnWriteArrayList<>();
    private volatile BluetoothOTAConfigure configure;
    /** Last MTU reported through onMtuChanged; 0 until then, when the configured MTU applies. */
    private volatile int negotiatedMtu;
    private volatile boolean ota;
    private volatile boolean cancelRequested;
    private volatile String reconnectAddress;

    public BluetoothOTAManager(Context context) {
    }

    public abstract BluetoothDevice getConnectedDevice();

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public void configure(BluetoothOTAConfigure configure) {
        this.configure = configure;
    }

    public boolean isOTA() {
        return ota;
    }

    public void registerBluetoothCallback(BtEventCallback callback) {
        if (callback != null && !btCallbacks.contains(callback)) btCallbacks.add(callback);
    }

    public void unregisterBluetoothCallback(BtEventCallback callback) {
        btCallbacks.remove(callback);
    }

    /** Connection state from the owner of the link (0 disconnected / 1 ready). */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        for (BtEventCallback callback : btCallbacks) {
            mainHandler.post(() -> callback.onConnection(device, status));
        }
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) negotiatedMtu = mtu;
    }

    /**
     * RCSP data from the device. The stand-in's transfer waits for no device reply, so incoming
     * data needs no handling.
     */
    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
    }

    /** Address the device comes back under after a single-backup reboot. */
    public void setReconnectAddress(String address) {
        reconnectAddress = address;
    }

    public void startOTA(IUpgradeCallback callback) {
        BluetoothOTAConfigure config = configure;
        byte[] firmware = config == null ? null : config.getFirmwareFileData();
        if (ota) {
            mainHandler.post(() -> callback.onError(new BaseError(ERROR_BUSY, 0, "OTA already running")));
            return;
        }
        if (firmware == null || firmware.length == 0) {
            mainHandler.post(() -> callback.onError(new BaseError(ERROR_NO_FIRMWARE, 0, "no firmware data")));
            return;
        }
        ota = true;
        cancelRequested = false;
        int mtu = negotiatedMtu > 0 ? negotiatedMtu : config.getMtu();
        // ATT payload per write: MTU minus the 3-byte ATT header, at least 20 bytes.
        int piece = Math.max(20, mtu - 3);
        mainHandler.post(callback::onStartOTA);
        new Thread(() -> transfer(firmware, piece, callback), "jl-ota-transfer").start();
    }

    private void transfer(byte[] firmware, int piece, IUpgradeCallback callback) {
        int offset = 0;
        while (offset < firmware.length) {
            if (cancelRequested) {
                ota = false;
                mainHandler.post(callback::onCancelOTA);
                return;
            }
            int end = Math.min(offset + piece, firmware.length);
            BluetoothDevice device = getConnectedDevice();
            if (device == null || !sendDataToDevice(device, Arrays.copyOfRange(firmware, offset, end))) {
                ota = false;
                int failedAt = offset;
                mainHandler.post(() -> callback.onError(
                        new BaseError(ERROR_SEND_FAILED, failedAt, "send failed at offset " + failedAt)));
                return;
            }
            offset = end;
            float progress = offset * 100f / firmware.length;
            mainHandler.post(() -> callback.onProgress(PROGRESS_TYPE_UPGRADE, progress));
        }
        ota = false;
        mainHandler.post(callback::onStopOTA);
    }

    public void cancelOTA() {
        if (ota) cancelRequested = true;
    }

    public void release() {
        cancelRequested = true;
        btCallbacks.clear();
        configure = null;
        reconnectAddress = null;
    }
}
