/*
 * Defines one shared RowScope composable lambda that renders the fixed caption 重试, matching the
 * content-slot type of a Material3 Button.
 */
package com.dorritix.fangtangzhinan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
     Text("重试")
}
