/*
 * Renders a Compose form with three text fields and one closing Done button that calls onClose.
 * Each field is applied only when its own Done button is pressed. Field text lives in remembered
 * state, so typing alone changes nothing outside the page.
 */
package com.dorritix.fangtangzhinan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * 调试配置页：服务器状态类型、选中短剧、打开指定类型的内容页
 */
@Composable
fun DebugConfigPage(onClose: () -> Unit) {
    val context = LocalContext.current
    // Seeded once from the current status type. A later change made elsewhere does not refresh the
    // field while it stays in composition.
    var statusType by remember { mutableStateOf(AdConfig.getServerStatusType().toString()) }
    var dramaId by remember { mutableStateOf("") }
    var fragmentType by remember { mutableStateOf("") }

    Scaffold(topBar = debugConfigPageEmptyTopBar) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Text("调试配置")
            Row {
                OutlinedTextField(value = statusType, onValueChange = { statusType = it }, label = { Text("服务器状态类型") })
                // Trims and parses the text, so " 2 " sets 2. Text that is not an integer, such as
                // "abc" or an empty field, is ignored without any message.
                Button(onClick = { statusType.trim().toIntOrNull()?.let { AdConfig.setServerStatusType(it) } }, content = statusTypeDoneLabel)
            }
            Row {
                OutlinedTextField(value = dramaId, onValueChange = { dramaId = it }, label = { Text("短剧 ID") })
                // A valid number with no matching drama clears the selection, because selectDrama
                // uses firstOrNull.
                Button(onClick = { dramaId.trim().toLongOrNull()?.let { ContentSDKIntegration.selectDrama(it) } }, content = dramaIdDoneLabel)
            }
            Row {
                OutlinedTextField(value = fragmentType, onValueChange = { fragmentType = it }, label = { Text("页面类型") })
                // Passes the trimmed text even when it is empty. FragmentContainerActivity decides
                // what an unknown type does.
                Button(onClick = { FragmentContainerActivity.start(context, fragmentType.trim()) }, content = fragmentTypeDoneLabel)
            }
            Button(onClick = onClose, content = debugConfigPageDoneLabel)
        }
    }
}
