/*
 * Lays out a centered Compose column: a heading, a line showing the chosen folder or "未选择目录" when
 * it is null, and three equal buttons that each call one of the three lambdas passed in. It holds
 * no state of its own, so the caller must pass a new selectedDirectory to change the text, and
 * each tap runs only the matching callback.
 */
package mediaplayer.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless settings screen: shows the chosen folder, or that none is chosen, and hands each of
 * its three buttons to the matching SettingsActivity callback.
 */
@Composable
fun SettingsScreen(
    selectedDirectory: String?,
    onRequestPermissions: () -> Unit,
    onSelectDirectory: () -> Unit,
    onScanDirectory: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "设置",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(24.dp))
        // The directory string is shown exactly as given, whether it is a tree URI or a plain
        // path, with no shortening.
        Text(
            text = if (selectedDirectory != null) "当前目录: $selectedDirectory" else "未选择目录",
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(modifier = Modifier.height(24.dp))
        SettingsButton("申请存储权限", onRequestPermissions)
        SettingsButton("选择媒体目录", onSelectDirectory)
        SettingsButton("扫描媒体文件", onScanDirectory)
    }
}

/**
 * Shared button style: 60 percent of the column width with 8 dp above and below, so the three
 * buttons line up at equal size and spacing.
 */
@Composable
private fun SettingsButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth(0.6f)
            .padding(vertical = 8.dp)
    ) {
        Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
