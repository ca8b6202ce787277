/*
 * Starts content SDK initialization and sets a volatile flag in its completion callback;
 * isSDKReady reports that flag.
 */
package com.dorritix.fangtangzhinan

import android.content.Context
import stubs.contentsdk.ContentSdk

/**
 * 内容 SDK（短剧、小说）初始化
 */
object PangleSDKManager {

    @Volatile
    private var ready = false

    fun init(context: Context) {
        ContentSdk.init(context) { ready = true }
    }

    fun isSDKReady(): Boolean = ready
}
