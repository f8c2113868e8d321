package mediaplayer.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mediaplayer.app.ui.theme.VedioTheme

class SettingsActivity : ComponentActivity() {
    
    private var selectedDirectory by mutableStateOf<String?>(null)

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED. Both the automatic check in onCreate and the manual
     * button use it below Android 11.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        if (allGranted) {
            Toast.makeText(this, "权限获取成功", Toast.LENGTH_SHORT).show()
        } else {
            showPermissionDeniedDialog()
        }
    }

    /**
     * Gets null when the user backs out of the picker, and then nothing changes. Otherwise the
     * grant is made persistable before any path resolution, so a stored URI string can still be
     * read by scans in later sessions.
     */
    private val directoryPickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        uri?.let {
            Log.d("SettingsActivity", "选择目录URI: $it")
            Log.d("SettingsActivity", "URI路径: ${it.path}")
            Log.d("SettingsActivity", "URI权限: ${it.authority}")
            
            // 持久化目录URI的读写权限
            contentResolver.takePersistableUriPermission(
                it,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            
            // 尝试从URI中提取真实路径
            val path = getRealPathFromURI(it)
            Log.d("SettingsActivity", "转换后的路径: $path")
            
            // A resolved path is stored as is and later scanned with java.io.File. Only when
            // resolution gives null is the raw tree URI kept instead.
            if (path != null) {
                selectedDirectory = path
                saveSelectedDirectory(path)
                Toast.makeText(this, "已选择目录: $path", Toast.LENGTH_LONG).show()
            } else {
                // 如果无法转换路径，尝试使用URI进行扫描
                Log.w("SettingsActivity", "无法转换URI到路径，尝试使用URI进行扫描")
                try {
                    // getTreeDocumentId throws for a URI that is not a tree URI. In that case the
                    // catch below shows a failure toast and nothing is saved.
                    val documentUri = DocumentsContract.buildDocumentUriUsingTree(it, DocumentsContract.getTreeDocumentId(it))
                    Log.d("SettingsActivity", "文档树URI: $documentUri")
                    
                    // 显示路径选择成功消息
                    Toast.makeText(this, "已选择目录（使用URI访问）", Toast.LENGTH_LONG).show()
                    
                    // 保存URI以便后续使用
                    selectedDirectory = it.toString()
                    saveSelectedDirectory(it.toString())
                    
                    // 不自动扫描，等待用户手动点击扫描按钮
                } catch (e: Exception) {
                    Log.e("SettingsActivity", "URI处理失败", e)
                    Toast.makeText(this, "无法获取目录路径", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Edge-to-edge and fullscreen are set before content is attached. The permission check runs
     * after setContent, so any settings screen it opens starts over an already built UI.
     * loadSavedDirectory runs last and still reaches the screen through the state property.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setupFullscreen()
        setContent {
            VedioTheme {
                // The scan callback does nothing while selectedDirectory is null, so scanning
                // needs a picked or restored folder.
                SettingsScreen(
                    selectedDirectory = selectedDirectory,
                    onRequestPermissions = { requestStoragePermissions() },
                    onSelectDirectory = { openDirectoryPicker() },
                    onScanDirectory = { 
                        selectedDirectory?.let { scanMediaFiles(it) }
                    }
                )
            }
        }
        // On Android 11 and later this opens the all-files-access settings screen at every
        // creation while that access is missing.
        checkAndRequestPermissions()
        loadSavedDirectory()
    }

    /**
     * Asks only for what is missing. On Android 11 and later it opens the settings screen only
     * when Environment.isExternalStorageManager() is false. Below that it filters out permissions
     * already granted, and when both are granted it launches nothing, so the result callback and
     * its denial handling are not reached.
     */
    private fun checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 需要MANAGE_EXTERNAL_STORAGE权限
            if (!Environment.isExternalStorageManager()) {
                requestAllFilesAccess()
            }
        } else {
            // Android 10及以下使用传统权限
            val permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            
            val permissionsToRequest = permissions.filter {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }.toTypedArray()
            
            if (permissionsToRequest.isNotEmpty()) {
                permissionLauncher.launch(permissionsToRequest)
            }
        }
    }

    /**
     * Called from the screen's button and asks without checking first. On Android 11 and later it
     * opens the settings page even when access is held; below that the result callback runs again
     * with the current grant state.
     */
    private fun requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestAllFilesAccess()
        } else {
            val permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            permissionLauncher.launch(permissions)
        }
    }

    /**
     * The package: data URI points the settings screen at this app's own entry. No result comes
     * back here; the grant is checked again only by the next call to checkAndRequestPermissions.
     */
    private fun requestAllFilesAccess() {
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)
    }

    private fun openDirectoryPicker() {
        directoryPickerLauncher.launch(null)
    }

    /**
     * Shows no dialog: it shows a long toast, then opens this app's details page in system
     * settings so storage access can be granted there by hand.
     */
    private fun showPermissionDeniedDialog() {
        Toast.makeText(this, "请在设置中手动授予存储权限", Toast.LENGTH_LONG).show()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * Writes the same "settings" file and "selected_directory" key that loadSavedDirectory reads,
     * so both names must change together. apply updates the in-memory preferences at once and
     * writes to disk later.
     */
    private fun saveSelectedDirectory(directoryPath: String) {
        val sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putString("selected_directory", directoryPath)
            apply()
        }
        Log.d("SettingsActivity", "目录已保存: $directoryPath")
    }

    /**
     * The folder is walked on the IO dispatcher, so a large tree does not freeze the screen; the
     * results, toasts and dialog come back on the main thread.
     */
    private fun scanMediaFiles(directoryPath: String) = lifecycleScope.launch {
        Log.d("SettingsActivity", "开始扫描目录: $directoryPath")
        val fileNumberMapper = FileNumberMapper(this@SettingsActivity)
        
        // 判断是普通路径还是URI
        val mediaFiles = withContext(Dispatchers.IO) {
            if (directoryPath.startsWith("content://")) {
                // 使用URI扫描
                val uri = Uri.parse(directoryPath)
                scanDirectoryForMediaUsingURI(uri)
            } else {
                // 使用传统路径扫描
                scanDirectoryForMedia(directoryPath)
            }
        }
        
        Log.d("SettingsActivity", "扫描到媒体文件数量: ${mediaFiles.size}")
        
        // 显示扫描结果的前几个文件作为示例
        if (mediaFiles.isNotEmpty()) {
            Log.d("SettingsActivity", "排序后的前10个文件:")
            // index + 1 makes the logged preview 1-based, and take(10) caps it at ten entries
            // whatever the list size.
            mediaFiles.take(10).forEachIndexed { index, file ->
                val folderName = File(file.path).parentFile?.name ?: "未知文件夹"
                Log.d("SettingsActivity", "${index + 1}. [${folderName}] ${file.name}")
            }
        }
        
        if (mediaFiles.isNotEmpty()) {
            // The callback's boolean picks the outcome: true shows a short toast and then a modal
            // summary dialog, false shows only a failure toast and logs an error.
            fileNumberMapper.generateAndSaveMapping(mediaFiles) { success ->
                if (success) {
                    Toast.makeText(
                        this@SettingsActivity, 
                        "扫描完成，已生成文件序号映射，共${mediaFiles.size}个文件", 
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.d("SettingsActivity", "文件映射已生成，文件数量: ${mediaFiles.size}")
                    
                    // 显示更详细的结果信息
                    val message = "已生成媒体文件列表，文件已保存到下载目录：\n\n" +
                            "文件名：媒体文件列表.txt\n" +
                            "文件数量：${mediaFiles.size}个\n" +
                            "排序方式：先按文件夹排序，再按文件名排序\n\n" +
                            "您可以在下载目录中找到该文件。"
                    
                    AlertDialog.Builder(this@SettingsActivity)
                        .setTitle("扫描完成")
                        .setMessage(message)
                        .setPositiveButton("确定") { dialog, _ -> 
                            dialog.dismiss()
                        }
                        .show()
                } else {
                    Toast.makeText(this@SettingsActivity, "扫描失败，请检查权限", Toast.LENGTH_SHORT).show()
                    Log.e("SettingsActivity", "文件映射生成失败")
                }
            }
        } else {
            // Reached for an empty list from any scanner. This includes a missing directory or an
            // unreadable URI, because those cases return an empty list instead of throwing.
            Toast.makeText(
                this@SettingsActivity, 
                "未找到媒体文件，支持格式：MP4, AVI, MKV, MOV, WMV, FLV, RMVB, 3GP, MP3, WAV, FLAC, AAC, WMA, OGG, M4A", 
                Toast.LENGTH_LONG
            ).show()
            Log.w("SettingsActivity", "未找到媒体文件，目录: $directoryPath")
        }
    }

    /**
     * Walks every file below directoryPath with no depth limit and keeps those whose lowercase
     * extension is in one of three sets. It returns them grouped by parent folder, or an empty
     * list when the path is missing or is not a directory.
     */
    private fun scanDirectoryForMedia(directoryPath: String): List<MediaFile> {
        val mediaFiles = mutableListOf<MediaFile>()
        val directory = File(directoryPath)
        
        Log.d("SettingsActivity", "扫描目录路径: $directoryPath")
        Log.d("SettingsActivity", "目录是否存在: ${directory.exists()}")
        Log.d("SettingsActivity", "是否为目录: ${directory.isDirectory}")
        
        if (!directory.exists() || !directory.isDirectory) {
            Log.e("SettingsActivity", "目录无效或不存在: $directoryPath")
            return mediaFiles
        }
        
        // The same three sets are repeated in scanDirectoryForMediaUsingURI, so a change to
        // supported formats has to be made in both places.
        val videoExtensions = arrayOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "3gp", "webm", "m4v")
        val audioExtensions = arrayOf("mp3", "wav", "flac", "aac", "wma", "ogg", "m4a", "opus")
        val imageExtensions = arrayOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
        
        // 先按文件夹分组
        val folderFiles = mutableMapOf<String, MutableList<MediaFile>>()
        
        // 计算总文件数用于调试
        var totalFiles = 0
        var mediaFileCount = 0
        
        // 遍历所有文件，按文件夹分组
        directory.walk().forEach { file ->
            if (file.isFile) {
                totalFiles++
                val extension = file.extension.lowercase()
                
                val mediaType = when {
                    extension in videoExtensions -> MediaType.VIDEO
                    extension in audioExtensions -> MediaType.AUDIO
                    extension in imageExtensions -> MediaType.IMAGE
                    else -> MediaType.UNKNOWN
                }
                
                // Names in no set map to UNKNOWN and only add to totalFiles. Kept files get an id
                // from File.hashCode, which comes from the path, widened to Long.
                if (mediaType != MediaType.UNKNOWN) {
                    mediaFileCount++
                    val mediaFile = MediaFile(
                        id = file.hashCode().toLong(),
                        name = file.name,
                        path = file.absolutePath,
                        type = mediaType,
                        size = file.length()
                    )
                    
                    // 获取父文件夹路径作为分组键
                    val folderPath = file.parentFile?.absolutePath ?: ""
                    // The key is the full parent path, so each nested folder forms its own group
                    // rather than merging into its ancestor.
                    folderFiles.getOrPut(folderPath) { mutableListOf() }.add(mediaFile)
                    
                    Log.d("SettingsActivity", "找到媒体文件: ${file.name} (${mediaType}) 在文件夹: ${folderPath}")
                }
            }
        }
        
        // 按文件夹名排序，然后在每个文件夹内按文件名排序
        folderFiles.keys.sorted().forEach { folderPath ->
            val filesInFolder = folderFiles[folderPath]?.sortedBy { it.name } ?: emptyList()
            // Keys sort as plain strings of full paths, so a folder usually comes just before its
            // subfolders. Since '-' sorts below '/', "/m/A-2" falls between "/m/A" and its child
            // "/m/A/x". The name sort within a folder is case-sensitive too, with "Z.mp4" before
            // "a.mp4".
            mediaFiles.addAll(filesInFolder)
        }
        
        Log.d("SettingsActivity", "总文件数: $totalFiles, 媒体文件数: $mediaFileCount, 文件夹数: ${folderFiles.size}")
        return mediaFiles
    }

    /**
     * 使用URI扫描目录中的媒体文件
     */
    private fun scanDirectoryForMediaUsingURI(treeUri: Uri): List<MediaFile> {
        // Every helper below appends to this one list by reference. On the normal path MediaStore
        // runs only if the DocumentFile pass added nothing. In the catch path, entries already
        // appended stay, and MediaStore results are added after them.
        val mediaFiles = mutableListOf<MediaFile>()
        
        // 媒体文件扩展名
        val videoExtensions = arrayOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "3gp", "webm", "m4v")
        val audioExtensions = arrayOf("mp3", "wav", "flac", "aac", "wma", "ogg", "m4a", "opus")
        val imageExtensions = arrayOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
        
        Log.d("SettingsActivity", "使用文档树URI扫描: $treeUri")
        
        // Starts at depth 0, which counts toward the depth cap inside scanDocumentTreeRecursive.
        try {
            // 首先尝试使用DocumentFile API
            scanDocumentTreeRecursive(treeUri, mediaFiles, videoExtensions, audioExtensions, imageExtensions, 0)
            
            // 如果通过DocumentFile没有找到文件，尝试使用MediaStore
            if (mediaFiles.isEmpty()) {
                Log.d("SettingsActivity", "DocumentFile扫描未找到文件，尝试MediaStore扫描...")
                // scanDocumentTreeRecursive catches its own exceptions and falls back to
                // scanDocumentTreeBackup. So this branch also covers trees that held no media
                // files, or that neither pass could read.
                scanWithMediaStoreForUri(treeUri, mediaFiles, videoExtensions, audioExtensions, imageExtensions)
            }
        } catch (e: Exception) {
            Log.e("SettingsActivity", "使用文档树扫描时出错: ${e.message}", e)
            
            // 如果DocumentFile失败，尝试使用MediaStore
            Log.d("SettingsActivity", "尝试使用MediaStore扫描...")
            scanWithMediaStoreForUri(treeUri, mediaFiles, videoExtensions, audioExtensions, imageExtensions)
        }
        
        return mediaFiles
    }
    
    /**
     * 使用MediaStore扫描URI中的媒体文件（基于MediaStore数据库查询）
     */
    private fun scanWithMediaStoreForUri(
        treeUri: Uri,
        mediaFiles: MutableList<MediaFile>,
        videoExtensions: Array<String>,
        audioExtensions: Array<String>,
        imageExtensions: Array<String>
    ) {
        // With a resolved path the queries are limited to a path prefix. Without one, every media
        // file MediaStore lists on external storage is collected, whatever folder was chosen.
        // Exceptions are logged, and results already appended are kept.
        try {
            // 从URI中获取真实路径
            val path = getPathFromUri(treeUri)
            Log.d("SettingsActivity", "从URI获取的路径: $path")
            
            if (path != null) {
                // 使用路径进行MediaStore查询
                scanMediaStoreByPath(path, mediaFiles, videoExtensions, audioExtensions, imageExtensions)
            } else {
                // 如果无法获取路径，扫描整个外部存储
                Log.w("SettingsActivity", "无法从URI获取路径，尝试扫描整个外部存储")
                scanEntireExternalStorage(mediaFiles, videoExtensions, audioExtensions, imageExtensions)
            }
        } catch (e: Exception) {
            Log.e("SettingsActivity", "MediaStore扫描失败: ${e.message}", e)
        }
    }
    
    /**
     * 通过路径使用MediaStore扫描媒体文件
     */
    private fun scanMediaStoreByPath(
        path: String,
        mediaFiles: MutableList<MediaFile>,
        videoExtensions: Array<String>,
        audioExtensions: Array<String>,
        imageExtensions: Array<String>
    ) {
        // DATA is the absolute file path column. The LIKE filter matches against it, and it
        // becomes the stored MediaFile path.
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE
        )
        
        // 构建WHERE子句来匹配路径
        val selection = "${MediaStore.MediaColumns.DATA} LIKE ? ESCAPE '\\'"
        // "$path/%" is a prefix match: for /storage/emulated/0/Movies it matches every row under
        // that folder, nested folders included, but not /storage/emulated/0/Movies2; a % or _ in
        // the path is escaped and matches only itself. With no sort order, rows come in
        // provider order, appended as videos, then audio, then images, not in the folder-then-name
        // order of the file scanners.
        val selectionArgs = arrayOf(folderLikePattern(path))
        
        // The three queries share one try, so an exception in the audio query skips the image
        // query but keeps the video rows already added.
        try {
            // 查询视频文件
            contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                processMediaStoreCursor(cursor, mediaFiles, videoExtensions, MediaType.VIDEO)
            }
            
            // 查询音频文件
            contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                processMediaStoreCursor(cursor, mediaFiles, audioExtensions, MediaType.AUDIO)
            }
            
            // 查询图片文件
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                processMediaStoreCursor(cursor, mediaFiles, imageExtensions, MediaType.IMAGE)
            }
        } catch (e: Exception) {
            Log.e("SettingsActivity", "MediaStore路径扫描失败: ${e.message}", e)
        }
    }
    
    /**
     * 扫描整个外部存储的媒体文件
     */
    private fun scanEntireExternalStorage(
        mediaFiles: MutableList<MediaFile>,
        videoExtensions: Array<String>,
        audioExtensions: Array<String>,
        imageExtensions: Array<String>
    ) {
        // Same projection as scanMediaStoreByPath, but all three queries below pass no selection.
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE
        )
        
        // A null selection returns every row of each external collection, so the result holds no
        // folder filter at all.
        try {
            // 查询视频文件
            contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null
            )?.use { cursor ->
                processMediaStoreCursor(cursor, mediaFiles, videoExtensions, MediaType.VIDEO)
            }
            
            // 查询音频文件
            contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null
            )?.use { cursor ->
                processMediaStoreCursor(cursor, mediaFiles, audioExtensions, MediaType.AUDIO)
            }
            
            // 查询图片文件
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null
            )?.use { cursor ->
                processMediaStoreCursor(cursor, mediaFiles, imageExtensions, MediaType.IMAGE)
            }
        } catch (e: Exception) {
            Log.e("SettingsActivity", "MediaStore全盘扫描失败: ${e.message}", e)
        }
    }
    
    /**
     * 处理MediaStore查询结果
     */
    private fun processMediaStoreCursor(
        cursor: Cursor,
        mediaFiles: MutableList<MediaFile>,
        validExtensions: Array<String>,
        mediaType: MediaType
    ) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, which the
        // calling method's catch logs. A fresh cursor starts before the first row, so moveToNext
        // visits each row once.
        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
        val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
        val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
        val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
        
        while (cursor.moveToNext()) {
            val id = cursor.getLong(idColumn)
            val name = cursor.getString(nameColumn)
            val path = cursor.getString(pathColumn)
            val size = cursor.getLong(sizeColumn)
            
            // 检查文件扩展名
            val extension = name.substringAfterLast('.', "").lowercase()
            // The name is filtered by extension on top of the collection type. "song.MP3" from the
            // audio query gives "mp3" and is kept; a name with no dot gives "" and is dropped; an
            // audio row named "x.mp4" is dropped because only audio extensions are passed in.
            if (extension in validExtensions) {
                val mediaFile = MediaFile(
                    id = id,
                    name = name,
                    path = path,
                    type = mediaType,
                    size = size
                )
                // These entries carry MediaStore row ids and DATA file paths, unlike the
                // hash-based ids and URI paths of the document scanners.
                mediaFiles.add(mediaFile)
                Log.d("SettingsActivity", "MediaStore找到媒体文件: $name (${mediaType}) - 路径: $path")
            }
        }
    }
    
    /**
     * 从URI获取文件路径
     */
    private fun getPathFromUri(uri: Uri): String? {
        // Only adds a log around getRealPathFromURI; a null result passes through unchanged.
        return try {
            // 尝试从URI中提取路径
            getRealPathFromURI(uri)
        } catch (e: Exception) {
            Log.e("SettingsActivity", "从URI获取路径失败: ${e.message}")
            null
        }
    }

    /**
     * 递归扫描DocumentFile树中的媒体文件
     */
    private fun scanDocumentTreeRecursive(
        folderUri: Uri,
        mediaFiles: MutableList<MediaFile>,
        videoExtensions: Array<String>,
        audioExtensions: Array<String>,
        imageExtensions: Array<String>,
        depth: Int
    ) {
        // 防止无限递归
        if (depth > 10) {
            // The root is depth 0, so folders at depths 0 through 10 are listed, eleven levels in
            // all, and a folder at depth 11 returns before listing.
            Log.w("SettingsActivity", "达到最大递归深度，停止扫描")
            return
        }
        
        Log.d("SettingsActivity", "扫描文件夹: $folderUri (深度: $depth)")
        
        try {
            val documentFile = DocumentFile.fromTreeUri(this, folderUri)
            // A null DocumentFile or a non-directory ends this branch with an error log and adds
            // nothing.
            if (documentFile == null || !documentFile.isDirectory) {
                Log.e("SettingsActivity", "无法访问文件夹或不是目录: $folderUri")
                return
            }
            
            Log.d("SettingsActivity", "成功访问文件夹: ${documentFile.name}, 子文件数: ${documentFile.listFiles().size}")
            
            // 创建当前文件夹的媒体文件列表
            val currentFolderMediaFiles = mutableListOf<MediaFile>()
            
            // 存储子目录信息，用于后续递归扫描
            val subDirectories = mutableListOf<Pair<String, DocumentFile>>()
            
            // 遍历文件
            val files = documentFile.listFiles()
            Log.d("SettingsActivity", "文件夹中找到 ${files.size} 个子项")
            
            var fileCount = 0
            var mediaFileCount = 0
            
            // One pass collects subdirectories for later and sorts files into types; entries that
            // are neither are ignored.
            for (file in files) {
                fileCount++
                if (file.isDirectory) {
                    // 收集子目录，稍后处理
                    val dirName = file.name ?: "未知文件夹"
                    Log.d("SettingsActivity", "发现子目录: $dirName")
                    subDirectories.add(Pair(dirName, file))
                } else if (file.isFile) {
                    // A file whose display name is null is skipped, since its extension comes from
                    // the name.
                    val displayName = file.name ?: continue
                    val extension = displayName.substringAfterLast('.', "").lowercase()
                    
                    val mediaType = when {
                        extension in videoExtensions -> MediaType.VIDEO
                        extension in audioExtensions -> MediaType.AUDIO
                        extension in imageExtensions -> MediaType.IMAGE
                        else -> MediaType.UNKNOWN
                    }
                    
                    if (mediaType != MediaType.UNKNOWN) {
                        mediaFileCount++
                        val mediaFile = MediaFile(
                            id = file.uri.hashCode().toLong(),
                            name = displayName,
                            path = file.uri.toString(), // 存储URI作为路径
                            type = mediaType,
                            size = file.length()
                        )
                        currentFolderMediaFiles.add(mediaFile)
                        Log.d("SettingsActivity", "找到媒体文件: $displayName (${mediaType}) - URI: ${file.uri}")
                    }
                }
            }
            
            // 对当前文件夹的文件进行排序
            currentFolderMediaFiles.sortBy { it.name }
            
            // 将当前文件夹的文件添加到总列表
            mediaFiles.addAll(currentFolderMediaFiles)
            
            // 按名称排序子目录
            subDirectories.sortBy { it.first }
            
            // 递归扫描排序后的子目录
            for ((subDirName, subDirFile) in subDirectories) {
                // The folder's own media, sorted by name, are added before any subfolder's, and
                // subfolders are visited in name order. For root files b, a and subfolders Y, X
                // the list runs a, b, then everything under X, then everything under Y.
                Log.d("SettingsActivity", "开始扫描排序后的子目录: $subDirName")
                scanDocumentTreeRecursive(
                    subDirFile.uri,
                    mediaFiles,
                    videoExtensions,
                    audioExtensions,
                    imageExtensions,
                    depth + 1
                )
            }
            
            Log.d("SettingsActivity", "文件夹 ${documentFile.name} 扫描完成: 文件数: $fileCount, 媒体文件数: $mediaFileCount, 子目录数: ${subDirectories.size}")
        } catch (e: Exception) {
            Log.e("SettingsActivity", "扫描文件夹 $folderUri 时出错", e)
            
            // 尝试使用备用方法
            Log.d("SettingsActivity", "尝试使用备用方法扫描...")
            // The same folder goes to the backup scanner at the same depth. Entries appended
            // before the exception stay in the list.
            scanDocumentTreeBackup(folderUri, mediaFiles, videoExtensions, audioExtensions, imageExtensions, depth)
        }
    }
    
    /**
     * 备用扫描方法，使用ContentResolver直接查询
     */
    private fun scanDocumentTreeBackup(
        folderUri: Uri,
        mediaFiles: MutableList<MediaFile>,
        videoExtensions: Array<String>,
        audioExtensions: Array<String>,
        imageExtensions: Array<String>,
        depth: Int
    ) {
        try {
            // 子目录URI带有文档ID，根目录URI只有树ID
            val documentId = if (DocumentsContract.isDocumentUri(this, folderUri)) {
                DocumentsContract.getDocumentId(folderUri)
            } else {
                DocumentsContract.getTreeDocumentId(folderUri)
            }
            // Builds the URI for the folder's direct children under the original tree, so the
            // query uses the grant persisted when the folder was picked.
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, documentId)
            
            val projection = arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE
            )
            
            val currentFolderMediaFiles = mutableListOf<MediaFile>()
            val subDirectories = mutableListOf<Pair<String, Uri>>()
            
            // A null cursor adds nothing and starts no recursion.
            contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
                val idIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                val nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                val mimeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
                val sizeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)
                
                while (cursor.moveToNext()) {
                    // getColumnIndex returns -1 for a missing column. Rows without id or name are
                    // skipped; a missing MIME type treats the row as a file, and a missing size
                    // becomes 0.
                    if (idIndex >= 0 && nameIndex >= 0) {
                        // This child id hides the outer documentId inside the loop and is used to
                        // build the child's own URI.
                        val documentId = cursor.getString(idIndex)
                        val displayName = cursor.getString(nameIndex)
                        val mimeType = if (mimeIndex >= 0) cursor.getString(mimeIndex) else null
                        val size = if (sizeIndex >= 0) cursor.getLong(sizeIndex) else 0L
                        
                        // Only MIME_TYPE_DIR marks a folder; any other type, null included, goes
                        // to the extension check.
                        if (mimeType == DocumentsContract.Document.MIME_TYPE_DIR) {
                            // 收集子目录，稍后处理
                            Log.d("SettingsActivity", "发现子目录: $displayName")
                            // Child URIs are built under the same tree, so
                            // DocumentsContract.isDocumentUri is true for them. The recursive call
                            // then takes the getDocumentId branch.
                            val subDirUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, documentId)
                            subDirectories.add(Pair(displayName, subDirUri))
                        } else {
                            val extension = displayName.substringAfterLast('.', "").lowercase()
                            
                            val mediaType = when {
                                extension in videoExtensions -> MediaType.VIDEO
                                extension in audioExtensions -> MediaType.AUDIO
                                extension in imageExtensions -> MediaType.IMAGE
                                else -> MediaType.UNKNOWN
                            }
                            
                            if (mediaType != MediaType.UNKNOWN) {
                                val fileUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, documentId)
                                // ids here hash the document id string; path is the child's
                                // document URI, as in the DocumentFile scanner.
                                val mediaFile = MediaFile(
                                    id = documentId.hashCode().toLong(),
                                    name = displayName,
                                    path = fileUri.toString(),
                                    type = mediaType,
                                    size = size
                                )
                                currentFolderMediaFiles.add(mediaFile)
                                Log.d("SettingsActivity", "找到媒体文件: $displayName (${mediaType})")
                            }
                        }
                    }
                }
            }
            
            // 对当前文件夹的文件进行排序并添加到总列表
            mediaFiles.addAll(currentFolderMediaFiles.sortedBy { it.name })
            
            // 按名称排序子目录并递归扫描
            subDirectories.sortedBy { it.first }.forEach { (subDirName, subDirUri) ->
                Log.d("SettingsActivity", "开始扫描排序后的子目录: $subDirName")
                // Same ordering as scanDocumentTreeRecursive: this folder's files by name first,
                // then subfolders in name order, each fully done before the next.
                scanDocumentTreeBackup(subDirUri, mediaFiles, videoExtensions, audioExtensions, imageExtensions, depth + 1)
            }
        } catch (e: Exception) {
            Log.e("SettingsActivity", "备用扫描方法也失败了: ${e.message}", e)
        }
    }

    /**
     * Reads the key that saveSelectedDirectory writes. With nothing saved it stays null, which
     * leaves the scan button without effect.
     */
    private fun loadSavedDirectory() {
        val sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE)
        selectedDirectory = sharedPref.getString("selected_directory", null)
        if (selectedDirectory != null) {
            Log.d("SettingsActivity", "已加载保存的目录: $selectedDirectory")
        }
    }
    
    
    private fun setupFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Content is laid out behind the system bars, and both bars are hidden.
            // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE lets a swipe bring them back for a while
            // before they hide again.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Before Android 11 the same effect uses view flags: IMMERSIVE_STICKY with
            // HIDE_NAVIGATION and FULLSCREEN hides both bars. The LAYOUT flags keep the layout
            // from shifting when the bars appear.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }
    
    /**
     * Applies fullscreen again each time the window regains focus, such as on return from the
     * picker or the settings screens this activity opens.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            setupFullscreen()
        }
    }
    
    /**
     * 尝试从URI获取真实路径
     */
    private fun getRealPathFromURI(uri: Uri): String? {
        // Tries three ways in turn and returns the first path found, or null. It works from a
        // document id, then the display name under common storage roots, then the URI's own path.
        var path: String? = null
        try {
            // 首先尝试处理DocumentsContract URI
            if (DocumentsContract.isDocumentUri(this, uri) || DocumentsContract.isTreeUri(uri)) {
                // A document id has the form "volume:relative path". "primary:Movies/Anime" splits
                // into "primary" and "Movies/Anime" and gives the external storage directory plus
                // "/Movies/Anime", with no check that it exists. A picked tree URI has only a tree
                // id, which has the same form.
                val documentId = if (DocumentsContract.isDocumentUri(this, uri)) {
                    DocumentsContract.getDocumentId(uri)
                } else {
                    DocumentsContract.getTreeDocumentId(uri)
                }
                val split = documentId.split(":")
                // An id without a colon gives one part and falls through to the display-name
                // stage.
                if (split.size >= 2) {
                    val type = split[0]
                    val relativePath = split[1]
                    
                    // 根据类型构建路径
                    when {
                        type.equals("primary", ignoreCase = true) -> {
                            path = Environment.getExternalStorageDirectory().absolutePath + "/" + relativePath
                        }
                        else -> {
                            // 尝试其他存储位置
                            val storageDir = File("/storage")
                            // For another volume name, such as "sdcard1", the candidates are tried
                            // in order and the first existing one wins: /storage/sdcard1/rel, then
                            // /storage/emulated/sdcard1/rel, then /mnt/media_rw/sdcard1/rel.
                            if (storageDir.exists()) {
                                val possiblePaths = listOf(
                                    "/storage/$type/$relativePath",
                                    "/storage/emulated/$type/$relativePath",
                                    "/mnt/media_rw/$type/$relativePath"
                                )
                                for (possiblePath in possiblePaths) {
                                    if (File(possiblePath).exists()) {
                                        path = possiblePath
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // 如果上面的方法都不行，尝试通过URI的显示名称在常见目录中查找
            if (path == null) {
                // Reads DISPLAY_NAME from the first row only. For a name such as "Movies", each
                // root is checked for a directory of that name directly under it, so a folder
                // nested deeper is not found this way.
                val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
                contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                        if (nameIndex >= 0) {
                            val name = cursor.getString(nameIndex)
                            // 尝试在常见目录中查找
                            val commonDirs = listOf(
                                Environment.getExternalStorageDirectory(),
                                File("/storage/emulated/0"),
                                File("/sdcard"),
                                File("/mnt/sdcard")
                            )
                            
                            for (dir in commonDirs) {
                                if (dir.exists()) {
                                    val possibleDir = File(dir, name)
                                    if (possibleDir.exists() && possibleDir.isDirectory) {
                                        path = possibleDir.absolutePath
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("SettingsActivity", "转换URI到路径时出错", e)
            // An exception ends resolution early and returns whatever path was set before it,
            // possibly null, skipping the last stage.
            return path
        }
        
        // 如果还是无法获取路径，使用URI的path（可能不是完整路径）
        try {
            // Last stage: the URI's raw path is used as a file path, and only if it names an
            // existing directory.
            if (path == null) {
                val uriPath = uri.path
                if (uriPath != null && File(uriPath).exists() && File(uriPath).isDirectory) {
                    path = uriPath
                }
            }
        } catch (e: Exception) {
            Log.e("SettingsActivity", "转换URI到路径时出错", e)
        }
        
        return path
    }
    
}
