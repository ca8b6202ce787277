/*
 * Defines one shared RowScope composable lambda that renders the fixed caption 返回, so callers pass
 * the same label instead of writing it inline.
 */
package com.dorritix.fangtangzhinan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backButtonLabel: @Composable RowScope.() -> Unit = {
     Text("返回")
}
