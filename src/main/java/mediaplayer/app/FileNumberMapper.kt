/*
 * Writes a numbered list of media files to two text files, then reads it back to turn a number
 * into a file path or a path-and-name pair. Generation writes a pipe-separated list with path and
 * type to app-private storage and a shorter dash-separated list to the public Download folder. It
 * reports success only if both writes succeed. Lookups read the private file and use the Download
 * file only when the private one is absent. Each public asynchronous method does its file work on
 * the IO dispatcher and hands its result to the callback on the main thread.
 */
package mediaplayer.app

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no state besides the Context, whose filesDir locates the private file, so generation and
 * lookup share data only through the files on disk.
 */
class FileNumberMapper(private val context: Context) {
    
    companion object {
        private const val TAG = "FileNumberMapper"
        private const val MAPPING_FILE_NAME = "media_file_mapping.txt"
    }
    
    /**
     * 生成文件编号映射并保存到文件
     * @param mediaFiles 媒体文件列表
     * @param callback 回调函数
     */
    fun generateAndSaveMapping(mediaFiles: List<MediaFile>, callback: (Boolean) -> Unit) {
        // A new scope is made on each call and not kept, so this class cannot cancel the work.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val mappingContent = generateMappingContent(mediaFiles)
                val downloadContent = generateDownloadContent(mediaFiles)
                
                // 保存到内部存储（用于程序查找）
                val internalSuccess = saveMappingToInternalStorage(mappingContent)
                
                // 保存到Download文件夹（用于外部访问）
                val downloadSuccess = saveMappingToDownloadFile(downloadContent)
                
                // 两者都成功才认为成功
                val success = internalSuccess && downloadSuccess
                
                // Each save helper catches only IOException and returns false, so success is true
                // only when both files were written; any other exception goes to the catch below.
                withContext(Dispatchers.Main) {
                    callback(success)
                }
            } catch (e: Exception) {
                Log.e(TAG, "生成文件编号映射时出错", e)
                withContext(Dispatchers.Main) {
                    callback(false)
                }
            }
        }
    }
    
    /**
     * 生成映射文件内容
     */
    private fun generateMappingContent(mediaFiles: List<MediaFile>): String {
        val content = StringBuilder()
        content.append("# 媒体文件编号映射\n")
        content.append("# 格式: 编号|文件名|文件路径|文件类型\n")
        // The timestamp is raw epoch milliseconds. Header lines start with "#" so lookups skip
        // them. The blank line after them splits into a single part and fails the size check.
        content.append("# 生成时间: ${System.currentTimeMillis()}\n\n")
        
        // Numbers are 1-based positions in the list, so [a.mp3, b.mp4] gives lines starting
        // "1|a.mp3|" and "2|b.mp4|"; the Download listing numbers the same list the same way.
        mediaFiles.forEachIndexed { index, mediaFile ->
            val number = index + 1
            content.append("$number|${mediaFile.name}|${mediaFile.path}|${mediaFile.type}\n")
        }
        
        return content.toString()
    }
    
    /**
     * 生成下载文件夹用的映射文件内容（简化格式）
     */
    private fun generateDownloadContent(mediaFiles: List<MediaFile>): String {
        val content = StringBuilder()
        content.append("# 媒体文件列表\n")
        content.append("# 格式: 序号-文件名\n")
        content.append("# 生成时间: ${System.currentTimeMillis()}\n\n")
        
        mediaFiles.forEachIndexed { index, mediaFile ->
            val number = index + 1
            // Keeps only number and name, e.g. "1-a.mp3", with no path or type.
            content.append("$number-${mediaFile.name}\n")
        }
        
        return content.toString()
    }
    
    /**
     * 保存映射文件到内部存储
     */
    private fun saveMappingToInternalStorage(content: String): Boolean {
        return try {
            val mappingFile = File(context.filesDir, MAPPING_FILE_NAME)
            // FileWriter without append replaces any earlier mapping, so each generation fully
            // replaces the last list.
            FileWriter(mappingFile).use { writer ->
                writer.write(content)
            }
            Log.d(TAG, "内部映射文件已保存到: ${mappingFile.absolutePath}")
            true
        } catch (e: IOException) {
            Log.e(TAG, "保存内部映射文件时出错", e)
            false
        }
    }
    
    /**
     * 保存映射文件到Download文件夹
     */
    private fun saveMappingToDownloadFile(content: String): Boolean {
        return try {
            // 获取公共Download目录
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The result of mkdirs is not checked; if the folder still does not exist, the
            // FileWriter below throws an IOException and the method returns false.
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }
            
            // 使用中文文件名
            val chineseFileName = "媒体文件列表.txt"
            val mappingFile = File(downloadDir, chineseFileName)
            FileWriter(mappingFile).use { writer ->
                writer.write(content)
            }
            Log.d(TAG, "下载映射文件已保存到: ${mappingFile.absolutePath}")
            true
        } catch (e: IOException) {
            Log.e(TAG, "保存下载映射文件时出错", e)
            false
        }
    }
    
    /**
     * 根据文件编号查找文件路径
     * @param number 文件编号
     * @param callback 回调函数，返回文件路径，如果未找到则返回null
     */
    fun getFilePathByNumber(number: String, callback: (String?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val filePath = findFilePathByNumber(number)
                withContext(Dispatchers.Main) {
                    callback(filePath)
                }
            } catch (e: Exception) {
                Log.e(TAG, "根据编号查找文件路径时出错", e)
                withContext(Dispatchers.Main) {
                    callback(null)
                }
            }
        }
    }
    
    /**
     * 根据文件编号查找文件信息
     * @param number 文件编号
     * @param callback 回调函数，返回(文件路径, 文件名)，如果未找到则返回null
     */
    fun getFileInfoByNumber(number: String, callback: (Pair<String, String>?) -> Unit) {
        // The Pair holds the path first and the name second, the reverse of their order in the
        // mapping line.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val fileInfo = findFileInfoByNumber(number)
                withContext(Dispatchers.Main) {
                    callback(fileInfo)
                }
            } catch (e: Exception) {
                Log.e(TAG, "根据编号查找文件信息时出错", e)
                withContext(Dispatchers.Main) {
                    callback(null)
                }
            }
        }
    }
    
    /**
     * 在映射文件中查找指定编号的文件路径
     */
    private fun findFilePathByNumber(number: String): String? {
        return try {
            // 首先尝试从内部存储读取（用于程序查找）
            var mappingFile = File(context.filesDir, MAPPING_FILE_NAME)
            
            // 如果内部存储没有，尝试从Download文件夹读取
            if (!mappingFile.exists()) {
                // Lines in this file use the "number-name" form without "|", so each splits into
                // one part, fails the size check, and the lookup yields null.
                val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val chineseFileName = "媒体文件列表.txt"
                mappingFile = File(downloadDir, chineseFileName)
                Log.d(TAG, "使用下载映射文件: ${mappingFile.absolutePath}")
            } else {
                Log.d(TAG, "使用内部映射文件: ${mappingFile.absolutePath}")
            }
            
            if (!mappingFile.exists()) {
                Log.w(TAG, "映射文件不存在: ${mappingFile.absolutePath}")
                return null
            }
            
            var filePath: String? = null
            // The number is compared as an exact string with the first field, so "1" matches
            // "1|a.mp3|/x/a.mp3|type" and yields "/x/a.mp3", but "01" does not match.
            mappingFile.forEachLine { line ->
                if (!line.startsWith("#")) {
                    // 行格式：编号|文件名|文件路径|文件类型
                    val parts = line.split("|")
                    if (parts.size >= 4) {
                        val fileNumber = parts[0]
                        val path = parts[2]
                        
                        if (fileNumber == number) {
                            filePath = path
                            // This returns only from the lambda for the current line, and
                            // forEachLine keeps reading, so if a number appears twice the later
                            // line's path is kept.
                            return@forEachLine
                        }
                    }
                }
            }
            filePath
        } catch (e: Exception) {
            Log.e(TAG, "读取映射文件时出错", e)
            null
        }
    }
    
    /**
     * 在映射文件中查找指定编号的文件信息
     */
    private fun findFileInfoByNumber(number: String): Pair<String, String>? {
        return try {
            // 首先尝试从内部存储读取（用于程序查找）
            var mappingFile = File(context.filesDir, MAPPING_FILE_NAME)
            
            // 如果内部存储没有，尝试从Download文件夹读取
            if (!mappingFile.exists()) {
                val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val chineseFileName = "媒体文件列表.txt"
                mappingFile = File(downloadDir, chineseFileName)
                Log.d(TAG, "使用下载映射文件: ${mappingFile.absolutePath}")
            } else {
                Log.d(TAG, "使用内部映射文件: ${mappingFile.absolutePath}")
            }
            
            if (!mappingFile.exists()) {
                Log.w(TAG, "映射文件不存在: ${mappingFile.absolutePath}")
                return null
            }
            
            var fileInfo: Pair<String, String>? = null
            // Same parsing as the path lookup, but it takes field 1 as the name and field 2 as the
            // path; a line needs at least four fields even though the type is never read.
            mappingFile.forEachLine { line ->
                if (!line.startsWith("#")) {
                    // 行格式：编号|文件名|文件路径|文件类型
                    val parts = line.split("|")
                    if (parts.size >= 4) {
                        val fileNumber = parts[0]
                        val fileName = parts[1]
                        val filePath = parts[2]
                        
                        if (fileNumber == number) {
                            fileInfo = Pair(filePath, fileName)
                            return@forEachLine
                        }
                    }
                }
            }
            fileInfo
        } catch (e: Exception) {
            Log.e(TAG, "读取映射文件时出错", e)
            null
        }
    }
    
    /**
     * 获取映射文件路径
     */
    fun getMappingFilePath(): String {
        // 优先返回内部存储的文件路径
        val internalFile = File(context.filesDir, MAPPING_FILE_NAME)
        // Only the private file is checked for existence; the Download path is returned whether or
        // not that file exists.
        if (internalFile.exists()) {
            return internalFile.absolutePath
        }
        
        // 如果内部存储没有，返回下载文件夹的路径
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val chineseFileName = "媒体文件列表.txt"
        val downloadFile = File(downloadDir, chineseFileName)
        return downloadFile.absolutePath
    }
    
    /**
     * 检查映射文件是否存在
     */
    fun isMappingFileExists(): Boolean {
        // 检查内部存储
        val internalFile = File(context.filesDir, MAPPING_FILE_NAME)
        if (internalFile.exists()) return true
        
        // 检查下载文件夹
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val chineseFileName = "媒体文件列表.txt"
        val downloadFile = File(downloadDir, chineseFileName)
        // True if either file exists, in the same order the lookups use, even though a
        // Download-only listing has no pipe-format lines they can match.
        return downloadFile.exists()
    }
}
