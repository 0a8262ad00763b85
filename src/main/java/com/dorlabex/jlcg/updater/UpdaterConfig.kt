/*
 * Holds the one OkHttpClient the app shares for every portal request: the content fetches in
 * PortalApi, the update manifest check and the APK download all go through UpdaterConfig.client,
 * so they reuse one connection pool and the same timeouts.
 */
package com.dorlabex.jlcg.updater

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * 更新 / portal 共用网络配置
 * - client:全局共享 OkHttpClient(连接池复用)
 */
object UpdaterConfig {

    /** 共享客户端;连接 / 读取超时 15s */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
}
