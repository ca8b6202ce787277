/*
 * Records the book last started. Its url is exposed both through a plain getter and as a
 * StateFlow, which emits only when the url differs from the current one.
 */
package com.dorritix.fangtangzhinan.listen.engine

import com.dorritix.fangtangzhinan.Novel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 听书状态：当前在听的书及其地址（本应用没有播放引擎）
 */
object ListenStateManager {

    private var currentBook: Novel? = null
    private val currentBookUrl = MutableStateFlow("")
    val currentBookUrlFlow: StateFlow<String> = currentBookUrl

    fun getCurrentBook(): Novel? = currentBook

    fun startListen(novel: Novel) {
        currentBook = novel
        currentBookUrl.value = novel.url
    }
}
