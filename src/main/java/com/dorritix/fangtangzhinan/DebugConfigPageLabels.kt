package com.dorritix.fangtangzhinan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Emits nothing, so a slot given this lambda renders empty.
 */
internal val debugConfigPageEmptyTopBar: @Composable () -> Unit = {
}

/**
 * Needs a RowScope receiver, so it fits only row-scoped slots. The four done labels show the same text.
 */
internal val statusTypeDoneLabel: @Composable RowScope.() -> Unit = {
     Text("完成")
}

internal val dramaIdDoneLabel: @Composable RowScope.() -> Unit = {
     Text("完成")
}

internal val fragmentTypeDoneLabel: @Composable RowScope.() -> Unit = {
     Text("完成")
}

internal val debugConfigPageDoneLabel: @Composable RowScope.() -> Unit = {
     Text("完成")
}
