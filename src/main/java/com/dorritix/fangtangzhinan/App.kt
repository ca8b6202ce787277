/*
 * Publishes the Application in a static holder, then starts content SDK initialization once per
 * process.
 */
package com.dorritix.fangtangzhinan

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        PangleSDKManager.init(this)
    }

    companion object {
        // 尚未挂到 Activity 的页面（如预取配置时的福利页）用它读取渠道资源
        lateinit var instance: App
            private set
    }
}
