/*
 * Reads the bundled novel list once on a background thread and publishes it as a volatile
 * snapshot. Until that load finishes, getNovels returns an empty list.
 */
package com.dorritix.fangtangzhinan

import android.content.Context
import org.json.JSONArray
import kotlin.concurrent.thread

data class Novel(val id: String, val title: String, val url: String)

/**
 * 预置小说：后台读取一次 assets/novels.json
 */
object NovelDataRepo {

    @Volatile
    private var novels: List<Novel> = emptyList()
    private var started = false

    @Synchronized
    fun startPreload(context: Context) {
        if (started) return
        // Set before the thread starts and under @Synchronized, so repeated or concurrent calls
        // start at most one load.
        started = true
        thread(name = "novel-preload") {
            val text = context.assets.open("novels.json").bufferedReader().use { it.readText() }
            val array = JSONArray(text)
            novels = (0 until array.length()).map { i ->
                val item = array.getJSONObject(i)
                Novel(item.getString("id"), item.getString("title"), item.getString("url"))
            }
        }
    }

    fun getNovels(): List<Novel> = novels
}
