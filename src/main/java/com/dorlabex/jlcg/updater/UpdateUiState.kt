/*
 * The state UpdateDialog renders and the update it describes. Idle shows nothing; Available
 * carries the portal's update manifest as UpdateInfo; Downloading adds the percent received so
 * far. UpdateInfo.parse reads the manifest JSON the update check fetches.
 */
package com.dorlabex.jlcg.updater

import org.json.JSONObject

/**
 * 更新界面状态
 * - Idle:无更新 / 已关闭
 * - Available:有新版本,等待用户确认
 * - Downloading:下载中,percent 0..100
 */
sealed class UpdateUiState {
    data object Idle : UpdateUiState()
    data class Available(val info: UpdateInfo) : UpdateUiState()
    data class Downloading(val info: UpdateInfo, val percent: Int) : UpdateUiState()
}

/**
 * portal 更新清单
 * @param versionCode 新版本号(与已安装版本比较)
 * @param minVersionCode 低于此版本必须更新
 * @param forceUpdate 强制更新
 * @param apkUrl APK 地址(相对路径补 portal 域)
 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val minVersionCode: Long,
    val forceUpdate: Boolean,
    val changelog: String,
    val apkUrl: String,
) {
    companion object {
        /** 解析清单 JSON;缺少 versionCode / apkUrl 时抛出 JSONException */
        fun parse(o: JSONObject): UpdateInfo = UpdateInfo(
            versionCode = o.getLong("versionCode"),
            versionName = o.optString("versionName"),
            minVersionCode = o.optLong("minVersionCode", 0),
            forceUpdate = o.optBoolean("forceUpdate", false),
            changelog = o.optString("changelog"),
            apkUrl = o.getString("apkUrl"),
        )
    }
}
