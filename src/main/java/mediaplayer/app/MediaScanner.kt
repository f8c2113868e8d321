/*
 * Finds video, audio and image files under a storage folder and hands the list to a callback on
 * the main thread. scanMediaFiles runs on an IO coroutine and first walks the tree URI recursively
 * with DocumentFile. If that finds nothing, cannot open the tree or throws, it queries MediaStore
 * instead: filtered by a path prefix built from the tree's document id, or over all external media
 * when no path can be built. The helpers append into one list created by the launching coroutine,
 * and the extension sets decide each file's type. scanExternalStorage walks the primary external
 * storage with java.io.File in the same folder-then-subfolder order.
 */
package mediaplayer.app

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds only the Context used for DocumentFile and ContentResolver access, so instances carry no
 * scan state between calls.
 */
class MediaScanner(private val context: Context) {
    companion object {
        private const val TAG = "MediaScanner"
        
        // 支持的媒体文件扩展名
        private val VIDEO_EXTENSIONS = setOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "webm", "m4v", "3gp", "ts")
        /**
         * The three sets share no extension, so the order of the VIDEO, AUDIO, IMAGE checks never
         * changes a result; entries are lowercase, so callers lowercase the extension before
         * looking it up.
         */
        private val AUDIO_EXTENSIONS = setOf("mp3", "wav", "aac", "flac", "ogg", "m4a", "wma", "opus")
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "tiff", "svg")
    }
    
    // 扫描选定目录下的媒体文件
    fun scanMediaFiles(directoryUri: String, callback: (List<MediaFile>) -> Unit) {
        // Each call builds its own scope on the IO dispatcher, and the Job is neither kept nor
        // cancelled here, so the callback runs whenever the scan ends.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val mediaFiles = mutableListOf<MediaFile>()
                val uri = Uri.parse(directoryUri)

                try {
                    // 使用 DocumentFile 扫描选定目录
                    val documentFile = DocumentFile.fromTreeUri(context, uri)
                    // A null result or a non-directory root skips the DocumentFile walk and goes
                    // straight to MediaStore.
                    if (documentFile != null && documentFile.isDirectory) {
                        Log.d(TAG, "使用DocumentFile扫描目录: ${documentFile.name}")
                        scanDirectory(documentFile, mediaFiles)
                        
                        // 如果DocumentFile扫描没有找到文件，尝试MediaStore扫描
                        if (mediaFiles.isEmpty()) {
                            Log.d(TAG, "DocumentFile扫描未找到文件，尝试MediaStore扫描...")
                            scanWithMediaStoreForUri(uri, mediaFiles)
                        }
                    } else {
                        Log.w(TAG, "DocumentFile不可用，尝试MediaStore扫描...")
                        scanWithMediaStoreForUri(uri, mediaFiles)
                    }
                    
                } catch (e: Exception) {
                    Log.e(TAG, "DocumentFile扫描失败: ${e.message}", e)
                    
                    // 尝试MediaStore扫描作为备选方案
                    Log.d(TAG, "尝试MediaStore扫描...")
                    // Any MediaStore results are appended to the same list the DocumentFile walk
                    // was filling.
                    scanWithMediaStoreForUri(uri, mediaFiles)
                }

                // 在主线程回调
                withContext(Dispatchers.Main) {
                    Log.d(TAG, "扫描完成，找到 ${mediaFiles.size} 个媒体文件")
                    // If the callback itself throws here, the outer catch runs and calls it a
                    // second time with an empty list.
                    callback(mediaFiles)
                }
            } catch (e: Exception) {
                // Only failures outside the inner try reach this point; the caller then receives
                // an empty list rather than no callback.
                Log.e(TAG, "扫描媒体文件时出错", e)
                withContext(Dispatchers.Main) {
                    callback(emptyList())
                }
            }
        }
    }
    
    // 递归扫描目录
    private fun scanDirectory(directory: DocumentFile, mediaFiles: MutableList<MediaFile>) {
        try {
            val files = directory.listFiles()
            Log.d(TAG, "扫描目录: ${directory.name}, 找到 ${files.size} 个子项")
            
            // 分离当前文件夹的媒体文件和子目录，确保按字母排序
            val currentFolderMediaFiles = mutableListOf<MediaFile>()
            // Each directory is stored with its name, and a null name is swapped for a fixed
            // placeholder, so sorting and logging never see null.
            val subDirectories = mutableListOf<Pair<String, DocumentFile>>()
            
            var fileCount = 0
            var mediaFileCount = 0
            
            // 第一步：收集当前文件夹的媒体文件和子目录
            for (file in files) {
                fileCount++
                if (file.isDirectory) {
                    val dirName = file.name ?: "未知文件夹"
                    Log.d(TAG, "发现子目录: $dirName")
                    subDirectories.add(Pair(dirName, file))
                } else if (file.isFile) {
                    val fileName = file.name
                    if (fileName != null) {
                        // For example, "Clip.MP4" gives "MP4", then "mp4", then VIDEO; "README"
                        // has no dot, gives "", and ends as UNKNOWN.
                        val mediaType = getFileExtension(fileName).lowercase().let { ext ->
                            when {
                                VIDEO_EXTENSIONS.contains(ext) -> MediaType.VIDEO
                                AUDIO_EXTENSIONS.contains(ext) -> MediaType.AUDIO
                                IMAGE_EXTENSIONS.contains(ext) -> MediaType.IMAGE
                                else -> MediaType.UNKNOWN
                            }
                        }
                        
                        if (mediaType != MediaType.UNKNOWN) {
                            mediaFileCount++
                            Log.d(TAG, "找到媒体文件: $fileName (${mediaType})")
                            val mediaFile = MediaFile(
                                id = file.uri.hashCode().toLong(),
                                name = fileName,
                                path = file.uri.toString(),
                                type = mediaType,
                                size = file.length()
                            )
                            currentFolderMediaFiles.add(mediaFile)
                        }
                    }
                }
            }
            
            // 第二步：按字母排序当前文件夹的媒体文件
            currentFolderMediaFiles.sortedBy { it.name }.let { sortedFiles ->
                mediaFiles.addAll(sortedFiles)
            }
            
            // 第三步：按字母排序并递归扫描子目录
            val sortedSubDirectories = subDirectories.sortedBy { it.first }
            // Files of this folder go in before any subfolder, and subfolders are walked
            // depth-first. sortedBy uses case-sensitive String order, so "Zoo" sorts before
            // "apple". For example, root files b.mp3 and a.mp4 plus folder x holding c.jpg give
            // a.mp4, b.mp3, c.jpg.
            Log.d(TAG, "开始扫描排序后的子目录，共 ${sortedSubDirectories.size} 个")
            sortedSubDirectories.forEach { (dirName, subDir) ->
                Log.d(TAG, "开始扫描排序后的子目录: $dirName")
                scanDirectory(subDir, mediaFiles)
            }
            
            Log.d(TAG, "目录 ${directory.name} 扫描完成: 文件数: $fileCount, 媒体文件数: $mediaFileCount, 子目录数: ${subDirectories.size}")
        } catch (e: Exception) {
            // An exception in this folder's loop drops all of its files, because they are only
            // added after the loop. Entries already added by earlier sibling folders stay, and
            // each nested call catches its own errors.
            Log.e(TAG, "扫描目录 ${directory.name} 时出错", e)
        }
    }
    
    // 获取文件扩展名
    private fun getFileExtension(fileName: String): String {
        // With no dot the default "" is returned; "video." also gives "", and ".nomedia" gives
        // "nomedia", which matches no set.
        return fileName.substringAfterLast(".", "")
    }
    
    // 使用MediaStore扫描作为备选方案
    private fun scanWithMediaStoreForUri(uri: Uri, mediaFiles: MutableList<MediaFile>) {
        try {
            // 尝试从URI获取路径，但这可能不总是可行
            val path = getPathFromUri(uri)
            Log.d(TAG, "从URI获取的路径: $path")
            
            if (path != null) {
                // 如果能获取到路径，使用路径进行MediaStore查询
                scanMediaStoreByPath(path, mediaFiles)
            } else {
                // 如果无法获取路径，尝试扫描整个外部存储
                Log.w(TAG, "无法从URI获取路径，扫描整个外部存储")
                // This fallback ignores the chosen folder and adds every indexed video, audio and
                // image item on external storage.
                scanWithMediaStore(mediaFiles)
            }
        } catch (e: Exception) {
            Log.e(TAG, "MediaStore URI扫描失败: ${e.message}", e)
            // 最后的备选方案：扫描整个存储
            scanWithMediaStore(mediaFiles)
        }
    }
    
    // 使用MediaStore API扫描媒体文件
    private fun scanWithMediaStore(mediaFiles: MutableList<MediaFile>) {
        try {
            // 扫描视频文件
            val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            // scanMediaStoreForType catches its own errors, so a failed video query does not stop
            // the audio and image queries.
            scanMediaStoreForType(videoUri, MediaType.VIDEO, mediaFiles)
            
            // 扫描音频文件
            val audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            scanMediaStoreForType(audioUri, MediaType.AUDIO, mediaFiles)
            
            // 扫描图片文件
            val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            scanMediaStoreForType(imageUri, MediaType.IMAGE, mediaFiles)
        } catch (e: Exception) {
            Log.e(TAG, "使用MediaStore扫描时出错", e)
        }
    }
    
    // 根据路径扫描MediaStore
    private fun scanMediaStoreByPath(path: String, mediaFiles: MutableList<MediaFile>) {
        // 只查询 MediaStore 已经标记的文件
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE
        )
        
        val selection = "${MediaStore.MediaColumns.DATA} LIKE ? ESCAPE '\\'"
        // LIKE with a trailing "/%" matches only files under the folder, so
        // "/storage/emulated/0/Music" does not match "/storage/emulated/0/Music2"; a % or _
        // inside the path is escaped.
        val selectionArgs = arrayOf(folderLikePattern(path))
        
        // One try wraps all three queries, so an exception in the video query skips the audio and
        // image queries too.
        try {
            // 扫描视频文件
            val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            // query may return null, and then this type adds nothing; use closes the cursor even
            // if processing throws.
            context.contentResolver.query(
                videoUri,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                processMediaStoreCursorByPath(cursor, mediaFiles, VIDEO_EXTENSIONS, MediaType.VIDEO)
            }
            
            // 扫描音频文件
            val audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            context.contentResolver.query(
                audioUri,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                processMediaStoreCursorByPath(cursor, mediaFiles, AUDIO_EXTENSIONS, MediaType.AUDIO)
            }
            
            // 扫描图片文件
            val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            context.contentResolver.query(
                imageUri,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                processMediaStoreCursorByPath(cursor, mediaFiles, IMAGE_EXTENSIONS, MediaType.IMAGE)
            }
        } catch (e: Exception) {
            Log.e(TAG, "MediaStore路径扫描失败: ${e.message}", e)
        }
    }
    
    private fun processMediaStoreCursorByPath(
        cursor: Cursor,
        mediaFiles: MutableList<MediaFile>,
        validExtensions: Set<String>,
        mediaType: MediaType
    ) {
        // getColumnIndexOrThrow throws if the provider lacks a column. MIME_TYPE is requested in
        // the projection but never read here.
        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
        val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
        val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
        val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
        
        while (cursor.moveToNext()) {
            val id = cursor.getLong(idColumn)
            val name = cursor.getString(nameColumn)
            val path = cursor.getString(pathColumn)
            val size = cursor.getLong(sizeColumn)
            
            // Each row is checked against its own type's set. A video row named "clip.mpg" is
            // skipped because "mpg" is not listed. A null DISPLAY_NAME throws here, and that ends
            // the whole path scan in the caller's catch.
            val extension = name.substringAfterLast('.', "").lowercase()
            
            if (validExtensions.contains(extension)) {
                mediaFiles.add(
                    MediaFile(
                        id = id,
                        name = name,
                        path = path,
                        type = mediaType,
                        size = size
                    )
                )
                Log.d(TAG, "MediaStore路径扫描找到媒体文件: $name (${mediaType}) - 路径: $path")
            }
        }
    }
    
    // 根据类型扫描MediaStore
    private fun scanMediaStoreForType(contentUri: Uri, mediaType: MediaType, mediaFiles: MutableList<MediaFile>) {
        // 只查询 MediaStore 已经标记的文件
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE
        )
        
        try {
            // Unlike the path variant, there is no selection and no extension check, so every row
            // in the collection is added with the given type.
            context.contentResolver.query(
                contentUri,
                projection,
                null, // 不添加 selection，返回所有媒体文件
                null,
                null
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                
                // With a null sort order, rows come in whatever order the provider returns, not
                // sorted by name like the DocumentFile walk.
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val name = cursor.getString(nameColumn)
                    val path = cursor.getString(pathColumn)
                    val size = cursor.getLong(sizeColumn)
                    
                    mediaFiles.add(
                        MediaFile(
                            id = id,
                            name = name,
                            path = path,
                            type = mediaType,
                            size = size
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "扫描${mediaType}文件时出错", e)
        }
    }
    
    // 从URI获取路径
    private fun getPathFromUri(uri: Uri): String? {
        try {
            // 尝试从DocumentFile URI获取路径
            val docId = DocumentsContract.getTreeDocumentId(uri)
            // For example, "primary:Music/Rock" splits into "primary" and "Music/Rock". A
            // removable volume "ABCD-1234:DCIM" becomes "/storage/ABCD-1234/DCIM". Only the text
            // between the first and second colon is kept as the path.
            val split = docId.split(":")
            
            // A tree at a volume root such as "primary:" still splits into two parts, the second
            // empty, so the path ends in "/" and the prefix query covers the whole volume.
            if (split.size >= 2) {
                val type = split[0]
                val path = split[1]
                
                return if (type == "primary") {
                    // 主存储
                    Environment.getExternalStorageDirectory().absolutePath + "/" + path
                } else {
                    // SD卡或其他存储
                    "/storage/$type/$path"
                }
            }
        } catch (e: Exception) {
            // getTreeDocumentId throws for URIs that are not tree URIs; that lands here and the
            // method returns null.
            Log.e(TAG, "从URI获取路径失败: ${e.message}")
        }
        
        return null
    }
    
    // 扫描外部存储中的媒体文件（公共方法）
    fun scanExternalStorage(callback: (List<MediaFile>) -> Unit) {
        // The walk covers everything readable under the primary external storage root, with the
        // same sort rules as the tree walk.
        val externalStorage = Environment.getExternalStorageDirectory()
        scanLocalDirectory(externalStorage, callback)
    }
    
    // 扫描本地目录
    private fun scanLocalDirectory(directory: File, callback: (List<MediaFile>) -> Unit) {
        // Same threading pattern as scanMediaFiles: the scan runs on IO and the result is
        // delivered on Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val mediaFiles = mutableListOf<MediaFile>()
                
                scanLocalDirectoryRecursive(directory, mediaFiles)
                
                // 在主线程回调
                withContext(Dispatchers.Main) {
                    callback(mediaFiles)
                }
            } catch (e: Exception) {
                Log.e(TAG, "扫描本地目录时出错", e)
                withContext(Dispatchers.Main) {
                    callback(emptyList())
                }
            }
        }
    }
    
    // 递归扫描本地目录
    private fun scanLocalDirectoryRecursive(directory: File, mediaFiles: MutableList<MediaFile>) {
        // listFiles returns null for an unreadable path or a non-directory, which ends that branch
        // quietly with nothing added.
        val files = directory.listFiles() ?: return
        
        // 分离当前文件夹的媒体文件和子目录，确保按字母排序
        val currentFolderMediaFiles = mutableListOf<MediaFile>()
        val subDirectories = mutableListOf<File>()
        
        // 第一步：收集当前文件夹的媒体文件和子目录
        for (file in files) {
            // Anything that is not a directory is treated as a file and classified only by its
            // extension.
            if (file.isDirectory) {
                subDirectories.add(file)
            } else {
                val fileName = file.name
                val extension = getFileExtension(fileName).lowercase()
                val mediaType = when {
                    VIDEO_EXTENSIONS.contains(extension) -> MediaType.VIDEO
                    AUDIO_EXTENSIONS.contains(extension) -> MediaType.AUDIO
                    IMAGE_EXTENSIONS.contains(extension) -> MediaType.IMAGE
                    else -> MediaType.UNKNOWN
                }
                
                if (mediaType != MediaType.UNKNOWN) {
                    // The id comes from File.hashCode narrowed to Int range, so it is not
                    // comparable with MediaStore ids.
                    val mediaFile = MediaFile(
                        id = file.hashCode().toLong(),
                        name = fileName,
                        path = file.absolutePath,
                        type = mediaType,
                        size = file.length()
                    )
                    currentFolderMediaFiles.add(mediaFile)
                }
            }
        }
        
        // 第二步：按字母排序当前文件夹的媒体文件
        currentFolderMediaFiles.sortedBy { it.name }.let { sortedFiles ->
            mediaFiles.addAll(sortedFiles)
        }
        
        // 第三步：按字母排序并递归扫描子目录
        subDirectories.sortedBy { it.name }.forEach { subDir ->
            Log.d(TAG, "开始扫描排序后的子目录: ${subDir.name}")
            // This recursion has no catch of its own, so an exception anywhere discards all
            // collected files, and scanLocalDirectory then sends an empty list.
            scanLocalDirectoryRecursive(subDir, mediaFiles)
        }
    }
}

/**
 * The LIKE argument that matches every DATA path under folder [path] and nothing beside it, for
 * use with ESCAPE '\': a trailing "/" is trimmed, "\", "%" and "_" are escaped, and "/%" is added.
 */
internal fun folderLikePattern(path: String): String =
    path.trimEnd('/').replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%"
