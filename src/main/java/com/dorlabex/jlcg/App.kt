/*
 * The application object: keeps the process-wide instance that BleManager, ContentRepository and
 * ProductImages read as App.instance.
 */
package com.dorlabex.jlcg

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
