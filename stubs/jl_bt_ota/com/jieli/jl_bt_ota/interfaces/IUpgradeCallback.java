/*
 * Stand-in for the jl_bt_ota SDK's upgrade callback (the vendor SDK is served by no registry):
 * only the callbacks JlRcspOtaManager overrides. BluetoothOTAManager.startOTA calls them on the
 * main thread.
 */
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String addr, boolean isNewReconnectWay);

    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}
