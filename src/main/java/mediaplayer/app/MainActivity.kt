/*
 * A two-pane Compose home screen for playing media by typed number: the right pane is a numeric
 * keypad that edits a digit string held in MainScreen, and the left pane shows that string plus
 * Settings, Exit and a "continue playing" button. Confirming the keypad calls playMediaByNumber,
 * which asks FileNumberMapper for the path and name behind the number, picks a MediaType from the
 * extension, starts MediaPlayerActivity with path, type, name and position extras, and writes the
 * new file into the "play_state" SharedPreferences. MainScreen polls those same preferences
 * through getLastPlayProgress once a second, so the continue button appears shortly after such a
 * write. The continue button rereads the record when tapped and launches MediaPlayerActivity with
 * the same four extra keys.
 */
package mediaplayer.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.delay
import mediaplayer.app.ui.theme.VedioTheme

/** Launcher activity: hosts the keypad home screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            VedioTheme {
                MainScreen()
            }
        }
    }
}

/**
 * Holds the typed digits and the double-tap timestamp as remembered state, so they survive
 * recomposition, and passes keypad events into that state or into playMediaByNumber.
 */
@Preview(showBackground = true)
@Composable
fun MainScreen() {
    // Keypad digits are appended here, delete removes the last character, and confirm hands the
    // whole string to playMediaByNumber and then resets it to empty.
    var inputText by remember { mutableStateOf("") }
    val context = LocalContext.current
    
    // 双击检测
    val activity = LocalContext.current as? MainActivity
    // Time of the last tap that did not open Settings; it starts at 0, so the first tap never
    // counts as a double tap because the elapsed time is the full epoch value.
    var lastClickTime by remember { mutableStateOf(0L) }
    val doubleClickThreshold = 300L // 300ms内的双击

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        // 左侧区域：显示数据和状态
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 顶部按钮：设置（双击打开）和退出
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Settings opens only on a second tap within 300 ms of the recorded one, for
                // example taps at 1000 and 1250 give 250 ≤ 300. A successful double tap does not
                // update lastClickTime, so a third tap at 1280 is still compared with 1000 and
                // opens Settings again.
                Button(
                    onClick = {
                        val currentTime = System.currentTimeMillis()
                        if (currentTime - lastClickTime <= doubleClickThreshold) {
                            val intent = Intent(context, SettingsActivity::class.java)
                            context.startActivity(intent)
                        } else {
                            lastClickTime = currentTime
                        }
                    },
                    modifier = Modifier
                        .padding(bottom = 16.dp),
                    )
                    {
                    Text(
                        "设置",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                // 退出按钮
                Button(
                    onClick = { activity?.finish() },
                    modifier = Modifier
                        .padding(bottom = 16.dp)
                        .width(120.dp),
                ) {
                    Text(
                        "退出",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            
            // 中间区域：显示区域和继续播放按钮
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 上半部分：显示区域（矩形）
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp)
                        .height(200.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                ) {
                    // 输入区域
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // While nothing has been typed, the placeholder is drawn at half alpha;
                        // after that the digits replace it at full opacity in a 108 sp font.
                        Text(
                            text = if (inputText.isEmpty()) "输入" else inputText,
                            style = MaterialTheme.typography.headlineLarge.copy(fontSize = 108.sp),
                            color = if (inputText.isEmpty()) 
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f) 
                            else 
                                MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                
                // 定期检查播放进度
                var hasPlayProgress by remember { mutableStateOf(false) }
                // Copies of the last recorded file name and position, refreshed by the polling
                // loop below; when the record disappears, they keep their previous values.
                var lastFileName by remember { mutableStateOf<String?>(null) }
                var lastPosition by remember { mutableStateOf(0) }
                
                // Keyed on Unit, so a single loop starts when MainScreen enters composition and is
                // cancelled at the delay when it leaves. Polling picks up "play_state" writes made
                // after the screen was composed, such as the one playMediaByNumber performs,
                // within about one second.
                LaunchedEffect(Unit) {
                    while (true) {
                        val lastPlayProgress = getLastPlayProgress(context)
                        // Drives whether the continue button is composed at all; a missing
                        // last_file_path hides it on the next tick.
                        hasPlayProgress = lastPlayProgress != null
                        if (lastPlayProgress != null) {
                            lastFileName = lastPlayProgress.second
                            lastPosition = lastPlayProgress.third
                        }
                        delay(1000) // 每秒检查一次
                    }
                }
                
                // 底部区域：继续播放按钮
                if (hasPlayProgress) {
                    // The click reads the preferences again instead of using the polled copies, so
                    // it acts on the current record; if the record was removed since the last
                    // poll, the else branch shows the expired message.
                    Button(
                        onClick = {
                            val lastPlayProgress = getLastPlayProgress(context)
                            if (lastPlayProgress != null) {
                                // Destructures the triple from getLastPlayProgress: the path is
                                // never null here, the name may be null, and the position defaults
                                // to 0.
                                val (filePath, fileName, position) = lastPlayProgress
                                
                                // 直接从文件扩展名判断类型
                                val extension = filePath.substringAfterLast('.', "").lowercase()
                                // The extension is taken from the stored path string;
                                // substringAfterLast returns "" when there is no dot. For example,
                                // "/x/Movie.MP4" gives "mp4", which is VIDEO, while "/x/notes"
                                // gives "", which is UNKNOWN and shows the unsupported-format
                                // toast.
                                val fileType = when (extension) {
                                    "mp4", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "3gp", "webm", "m4v" -> 
                                        MediaType.VIDEO
                                    "mp3", "wav", "flac", "aac", "wma", "ogg", "m4a", "opus" -> 
                                        MediaType.AUDIO
                                    "jpg", "jpeg", "png", "gif", "bmp", "webp" -> 
                                        MediaType.IMAGE
                                    else -> MediaType.UNKNOWN
                                }
                                
                                if (fileType != MediaType.UNKNOWN) {
                                    // 调试信息：打印继续播放的Intent参数
                                    Log.d("MainActivity", "继续播放Intent参数: filePath=$filePath, fileType=${fileType.name}, fileName=$fileName, resume_position=$position")
                                    
                                    // Uses the same four extra keys, with their mixed casing, as
                                    // playMediaByNumber; the name falls back to the placeholder
                                    // text when none was stored.
                                    val intent = Intent(context, MediaPlayerActivity::class.java).apply {
                                        putExtra("extra_file_path", filePath)
                                        putExtra("extra_file_type", fileType.name)
                                        putExtra("EXTRA_FILE_NAME", fileName ?: "未知文件")
                                        putExtra("resume_position", position) // 直接传递播放进度
                                        // NEW_TASK lets startActivity run from any Context.
                                        // CLEAR_TOP means that if MediaPlayerActivity is already
                                        // in the task, the activities above it are removed and
                                        // that instance receives the intent.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    }
                                    context.startActivity(intent)
                                } else {
                                    Toast.makeText(context, "不支持的媒体格式", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                Toast.makeText(context, "播放状态已过期", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth(0.8f)
                            .height(72.dp)
                            .padding(horizontal = 16.dp)
                    ) {
                        Text(
                            text = "继续播放",
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            
            // 版本信息（居中）
            Text(
                text = "媒体播放器 v1.0",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                modifier = Modifier.padding(bottom = 16.dp)
            )
        }
        
        // 右侧区域：数字键盘
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 数字键盘
            NumberKeypad(
                onNumberClick = { number ->
                    inputText += number
                },
                onDeleteClick = {
                    if (inputText.isNotEmpty()) {
                        inputText = inputText.dropLast(1)
                    }
                },
                onConfirmClick = {
                    playMediaByNumber(context, inputText)
                    inputText = ""
                },
                modifier = Modifier.fillMaxWidth(),
                isCompact = true
            )
        }
    }
}

/**
 * 获取最后播放状态
 */
fun getLastPlayState(context: Context): Triple<String, String?, Int>? {
    // Returns null only when no path is stored; a stored path with no name yields a null second
    // element, and a missing position yields 0.
    val sharedPref = context.getSharedPreferences("play_state", Context.MODE_PRIVATE)
    val filePath = sharedPref.getString("last_file_path", null)
    val fileName = sharedPref.getString("last_file_name", null)
    val position = sharedPref.getInt("last_position", 0)
    
    return if (filePath != null) {
        Triple(filePath, fileName, position)
    } else {
        null
    }
}

/**
 * 获取上次播放进度
 */
fun getLastPlayProgress(context: Context): Triple<String, String?, Int>? {
    // Returns the same triple as getLastPlayState. Duration and type are read only for the log
    // line, so callers never receive them.
    val sharedPref = context.getSharedPreferences("play_state", Context.MODE_PRIVATE)
    val filePath = sharedPref.getString("last_file_path", null)
    val fileName = sharedPref.getString("last_file_name", null)
    val position = sharedPref.getInt("last_position", 0)
    val duration = sharedPref.getInt("last_duration", 0)
    val fileType = sharedPref.getString("last_file_type", null)
    
    if (filePath != null) {
        Log.d("MainActivity", "获取到播放进度: 文件=$fileName, 位置=$position, 总时长=$duration, 类型=$fileType")
        return Triple(filePath, fileName, position)
    } else {
        Log.d("MainActivity", "没有有效的播放进度记录")
        return null
    }
}

/**
 * 根据编号播放媒体文件
 */
fun playMediaByNumber(context: Context, number: String, resumePosition: Int = -1) {
    // An empty number returns at once. Otherwise the mapping file must exist before any lookup.
    // The outer try covers mapper creation and the lookup call, and the inner try covers
    // everything done inside the lookup callback, each with its own error toast.
    try {
        // Confirming with an empty keypad does nothing: no toast and no preference write.
        if (number.isEmpty()) {
            return
        }
        
        // 使用序号映射器
        val mapper = FileNumberMapper(context)
        
        // 检查映射文件是否存在
        if (!mapper.isMappingFileExists()) {
            // Stops before any lookup when the mapping file is missing, so getFileInfoByNumber is
            // never reached in that case.
            Toast.makeText(context, "映射文件不存在，请先扫描媒体文件", Toast.LENGTH_LONG).show()
            return
        }
        
        // 获取文件信息
        mapper.getFileInfoByNumber(number) { fileInfo ->
            try {
                // A null fileInfo, meaning the number was not found, leaves filePath null and
                // leads to the "not found" toast; a found entry without a name gets the
                // placeholder name.
                val filePath = fileInfo?.first
                val fileName = fileInfo?.second ?: "未知文件"

                if (filePath != null) {
            
            // 处理不同类型的文件路径
            if (filePath.startsWith("content://")) {
                // Content URI，直接使用
                    val extension = filePath.substringAfterLast('.', "").lowercase()
                    
                    val fileType = when (extension) {
                        "mp4", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "3gp", "webm", "m4v" -> 
                            MediaType.VIDEO
                        "mp3", "wav", "flac", "aac", "wma", "ogg", "m4a", "opus" -> 
                            MediaType.AUDIO
                        "jpg", "jpeg", "png", "gif", "bmp", "webp" -> 
                            MediaType.IMAGE
                        else -> MediaType.UNKNOWN
                    }
                
                if (fileType != MediaType.UNKNOWN) {
                    // Unlike the plain-file branch, this intent carries resume_position, which is
                    // -1 when the caller uses the default.
                    val intent = Intent(context, MediaPlayerActivity::class.java).apply {
                        putExtra("extra_file_path", filePath)
                        putExtra("extra_file_type", fileType.name)
                        putExtra("EXTRA_FILE_NAME", fileName)
                        putExtra("resume_position", resumePosition)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    
                    // Preferences are written only after startActivity returns without throwing,
                    // so a failed launch leaves the previous record in place. apply updates the
                    // in-memory values at once, so the next poll in MainScreen sees the new file
                    // even before the disk write finishes.
                    try {
                        context.startActivity(intent)
                        // 立即保存新文件的播放状态到SharedPreferences
                        val sharedPref = context.getSharedPreferences("play_state", Context.MODE_PRIVATE)
                        with(sharedPref.edit()) {
                            putString("last_file_path", filePath)
                            putString("last_file_name", fileName)
                            putString("last_file_type", fileType.name)
                            // With the default argument, -1 is stored here, and
                            // getLastPlayProgress later returns it as the position that the
                            // continue button sends.
                            putInt("last_position", resumePosition) 
                            putInt("last_duration", 0)
                            apply()
                        }
                        Log.d("MainActivity", "立即保存新文件状态: 文件=$fileName, 路径=$filePath, 位置=$resumePosition")
                    } catch (e: Exception) {
                        Toast.makeText(context, "启动播放页面失败: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(context, "不支持的文件类型: $extension", Toast.LENGTH_SHORT).show()
                }
            } else {
                // 普通文件路径
                val file = File(filePath)
                // Only plain paths are checked for existence; a missing file shows a toast and
                // writes nothing.
                if (file.exists()) {
                    // File.extension is the text after the last dot of the file name, so
                    // "song.FLAC" gives "flac" and a name without a dot gives "".
                    val extension = file.extension.lowercase()
                    
                    // 根据文件扩展名判断媒体类型
                    val fileType = when (extension) {
                        "mp4", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "3gp", "webm", "m4v" -> 
                            MediaType.VIDEO
                        "mp3", "wav", "flac", "aac", "wma", "ogg", "m4a", "opus" -> 
                            MediaType.AUDIO
                        "jpg", "jpeg", "png", "gif", "bmp", "webp" -> 
                            MediaType.IMAGE
                        else -> MediaType.UNKNOWN
                    }
                    
                    if (fileType != MediaType.UNKNOWN) {
                        // This intent sets no resume_position extra, so resumePosition has no
                        // effect for plain file paths.
                        val intent = Intent(context, MediaPlayerActivity::class.java).apply {
                            putExtra("extra_file_path", filePath)
                            putExtra("extra_file_type", fileType.name)
                            putExtra("EXTRA_FILE_NAME", fileName)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                        
                        try {
                            context.startActivity(intent)
                            // 立即保存新文件的播放状态到SharedPreferences
                            val sharedPref = context.getSharedPreferences("play_state", Context.MODE_PRIVATE)
                            with(sharedPref.edit()) {
                                putString("last_file_path", filePath)
                                putString("last_file_name", fileName)
                                putString("last_file_type", fileType.name)
                                // Always stores 0 here, unlike the content-URI branch, which
                                // stores resumePosition.
                                putInt("last_position", 0)
                                putInt("last_duration", 0)
                                apply()
                            }
                            Log.d("MainActivity", "立即保存新文件状态: 文件=$fileName, 路径=$filePath, 位置=0")
                        } catch (e: Exception) {
                            Toast.makeText(context, "启动播放页面失败: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context, "不支持的文件类型", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Reached when the mapper returned no path for the number; the message tells the user
            // to scan and build the mapping first.
            Toast.makeText(context, "未找到编号为 $number 的媒体文件\n请先扫描媒体文件并生成序号映射", Toast.LENGTH_LONG).show()
        }
            } catch (e: Exception) {
                Toast.makeText(context, "播放时发生错误: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
        
    } catch (e: Exception) {
        // Catches failures thrown before or during the lookup call; errors inside the callback are
        // handled by the inner catch instead.
        Toast.makeText(context, "播放时发生严重错误: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

/**
 * Renders one keypad key. isSpecial chooses the colours by exact label match: "⌫" uses the theme's
 * error colour, "✓" uses a fixed colour, and any other special label uses secondary; non-special
 * keys use the default button colours.
 */
@Composable
fun KeypadButton(
    number: String,
    onClick: () -> Unit,
    isSpecial: Boolean = false,
    modifier: Modifier = Modifier
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = if (isSpecial) {
            when {
                number == "⌫" -> ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                )
                number == "✓" -> ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF4CAF50)
                )
                else -> ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            }
        } else {
            ButtonDefaults.buttonColors()
        }
    ) {
        // Special keys use the smaller headlineMedium style, and digits use headlineLarge.
        Text(
            text = number,
            style = if (isSpecial) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Stateless 3×4 keypad that owns no text itself. Digits reach the caller only as one-character
 * strings through onNumberClick, and delete and confirm go through their own callbacks.
 */
@Composable
fun NumberKeypad(
    onNumberClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onConfirmClick: () -> Unit,
    modifier: Modifier = Modifier,
    isCompact: Boolean = false
) {
    // 统一间距：所有按钮使用相同的间距
    val spacing = 12.dp
    val padding = 24.dp
    // One shared size modifier, so every key is 100×80 dp; a row therefore needs 3×100 + 2×12 =
    // 324 dp inside the 24 dp padding on each side.
    val btnSize = Modifier.size(100.dp, 80.dp)
    
    // Each Row uses spacedBy, so the three keys are packed from the start edge with 12 dp gaps,
    // and the rows are stacked and centred vertically.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(padding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 数字键盘 3x4 布局
        // 第一行：1, 2, 3 - 统一间距
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing)
        ) {
            // Each digit key wraps onNumberClick in its own lambda with a fixed label, so the
            // caller's callback never sees which button instance was pressed, only the digit.
            KeypadButton("1", { onNumberClick("1") }, 
                modifier = btnSize
                )
            KeypadButton("2", { onNumberClick("2") }, 
                modifier = btnSize
                )
            KeypadButton("3", { onNumberClick("3") }, 
                modifier = btnSize
                )
        }
        
        // 第二行：4, 5, 6 - 统一间距
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing)
        ) {
            KeypadButton("4", { onNumberClick("4") }, 
                modifier = btnSize
                )
            KeypadButton("5", { onNumberClick("5") }, 
                modifier = btnSize
                )
            KeypadButton("6", { onNumberClick("6") }, 
                modifier = btnSize
                )
        }
        
        // 第三行：7, 8, 9 - 统一间距
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing)
        ) {
            KeypadButton("7", { onNumberClick("7") }, 
                modifier = btnSize
                )
            KeypadButton("8", { onNumberClick("8") }, 
                modifier = btnSize
                )
            KeypadButton("9", { onNumberClick("9") }, 
                modifier = btnSize
                )
        }
        
        // 第四行：⌫, 0, ✓ - 统一间距
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing)
        ) {
            // Delete and confirm pass the caller's callbacks directly and bypass onNumberClick, so
            // their symbols are never appended to the input.
            KeypadButton("⌫", onDeleteClick, isSpecial = true, 
                modifier = btnSize
                )
            KeypadButton("0", { onNumberClick("0") }, 
                modifier = btnSize
                )
            KeypadButton("✓", onConfirmClick, isSpecial = true, 
                modifier = btnSize
                )
        }
    }
}
