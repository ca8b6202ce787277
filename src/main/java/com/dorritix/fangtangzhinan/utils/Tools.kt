/*
 * Fetches and matches the remote welfare config. fetchWelfareConfig reads one JSON object from the
 * network on its own thread, and matchWelfareConfig picks the first item for a given channel pair.
 */
package com.dorritix.fangtangzhinan.utils

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object Tools {

    interface WelfareConfigCallback {
        fun onSuccess(root: JSONObject)
        fun onFailure(errorMessage: String?)
    }

    /**
     * 在后台线程 GET 配置文件，并在该线程回调。
     * 设置了系统属性 config.base.url（如 http://127.0.0.1:8765）时，从该地址取同一路径。
     */
    fun fetchWelfareConfig(url: String, callback: WelfareConfigCallback) {
        thread(name = "welfare-config") {
            val root = try {
                val base = System.getProperty("config.base.url")
                val target = if (base.isNullOrBlank()) URL(url) else URL(base.trimEnd('/') + URL(url).path)
                val conn = target.openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                try {
                    val code = conn.responseCode
                    // Any status outside 200 to 299 reports "HTTP <code>" and skips parsing, and
                    // the finally block still disconnects.
                    if (code !in 200..299) {
                        callback.onFailure("HTTP $code")
                        return@thread
                    }
                    JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                callback.onFailure(e.message ?: e.toString())
                return@thread
            }
            callback.onSuccess(root)
        }
    }

    /**
     * 返回 root.items 中 channel 与 subChannel 都相等的一项，没有则返回 null
     */
    fun matchWelfareConfig(root: JSONObject, channelId: Int, subChannelId: Int): JSONObject? {
        val items = root.optJSONArray("items") ?: return null
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // has() is needed because optInt returns 0 for a missing key, which would otherwise
            // match channel 0. The first match wins.
            if (item.has("channel") && item.has("subChannel") &&
                item.optInt("channel") == channelId && item.optInt("subChannel") == subChannelId
            ) {
                return item
            }
        }
        return null
    }
}
