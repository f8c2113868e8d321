/*
 * Checks both scanners and the number mapping against real files in Robolectric's app and external
 * storage. Both scanners must find the same three media files in a folder that also holds a text
 * file and a subfolder, and the mapper must write its private mapping and a public listing and
 * answer lookups by number through callbacks.
 */
package mediaplayer.app

import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MediaScanner and FileNumberMapper on files made in the app's storage. */
@RunWith(RobolectricTestRunner::class)
class MediaLibraryTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Written in b, a order with an upper-case JPG in a subfolder, so the expected a, b, c list
     * checks ordering, descent into subfolders and case-insensitive extensions, while notes.txt
     * must be left out.
     */
    private fun folderWithMedia(root: File): File = File(root, "media").apply {
        File(this, "sub").mkdirs()
        File(this, "b.mp3").writeText("audio")
        File(this, "a.mp4").writeText("video")
        File(this, "notes.txt").writeText("text")
        File(this, "sub/c.JPG").writeText("image")
    }

    @Test
    fun scanExternalStorageFindsMediaByExtension() {
        folderWithMedia(Environment.getExternalStorageDirectory())
        val files = awaitMain { MediaScanner(context).scanExternalStorage(it) }
        assertEquals(listOf("a.mp4" to MediaType.VIDEO, "b.mp3" to MediaType.AUDIO, "c.JPG" to MediaType.IMAGE),
            files.map { it.name to it.type })
    }

    @Test
    fun scanMediaFilesWalksTheDocumentTree() {
        // Goes through FolderDocumentsProvider, so paths are content URIs and sizes come from its
        // size column, "audio" giving 5 bytes.
        val tree = FolderDocumentsProvider.treeUriOf(folderWithMedia(context.filesDir))
        val files = awaitMain { MediaScanner(context).scanMediaFiles(tree.toString(), it) }
        assertEquals(listOf("a.mp4" to MediaType.VIDEO, "b.mp3" to MediaType.AUDIO, "c.JPG" to MediaType.IMAGE),
            files.map { it.name to it.type })
        assertTrue(files.all { it.path.startsWith("content://") && it.size > 0 })
    }

    @Test
    fun mappingIsWrittenAndLookedUpByNumber() {
        val mapper = FileNumberMapper(context)
        // Fresh app storage has no mapping file.
        assertFalse(mapper.isMappingFileExists())
        val files = listOf(
            MediaFile(1, "a.mp4", "/m/a.mp4", MediaType.VIDEO, 5),
            MediaFile(2, "b.mp3", "/m/b.mp3", MediaType.AUDIO, 5)
        )
        assertTrue(awaitMain { mapper.generateAndSaveMapping(files, it) })

        assertTrue(mapper.isMappingFileExists())
        val mapping = File(context.filesDir, "media_file_mapping.txt")
        assertEquals(mapping.absolutePath, mapper.getMappingFilePath())
        // Each mapping line is number|name|path|type, numbered from 1 in list order.
        assertTrue(mapping.readLines().containsAll(listOf("1|a.mp4|/m/a.mp4|VIDEO", "2|b.mp3|/m/b.mp3|AUDIO")))
        // The public listing in Downloads carries only number-name.
        val listing = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "媒体文件列表.txt")
        assertTrue(listing.readLines().containsAll(listOf("1-a.mp4", "2-b.mp3")))

        assertEquals("/m/b.mp3", awaitMain<String?> { mapper.getFilePathByNumber("2", it) })
        assertEquals("/m/a.mp4" to "a.mp4", awaitMain<Pair<String, String>?> { mapper.getFileInfoByNumber("1", it) })
        assertNull(awaitMain<Pair<String, String>?> { mapper.getFileInfoByNumber("3", it) })
        // Lookup matches the number text exactly, so "01" finds nothing even though 1 exists.
        assertNull(awaitMain<String?> { mapper.getFilePathByNumber("01", it) })
    }
}
