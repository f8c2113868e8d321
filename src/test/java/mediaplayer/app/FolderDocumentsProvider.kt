package mediaplayer.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import org.robolectric.Robolectric

/**
 * Test helper standing in for the system's storage provider: answers document and child-document
 * queries of tree URIs over a folder, with absolute paths as document ids, so the app's tree-URI
 * scans run under Robolectric (whose resolver calls the pre-O query form that DocumentsProvider
 * refuses).
 */
class FolderDocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        queriedOnMainThread = queriedOnMainThread || Looper.myLooper() == Looper.getMainLooper()
        val document = File(DocumentsContract.getDocumentId(uri))
        val files = if (uri.lastPathSegment == "children") document.listFiles().orEmpty().toList() else listOf(document)
        return MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
            files.forEach { file ->
                newRow().add(Document.COLUMN_DOCUMENT_ID, file.absolutePath)
                    .add(Document.COLUMN_DISPLAY_NAME, file.name)
                    .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                    .add(Document.COLUMN_SIZE, file.length())
                    .add(Document.COLUMN_FLAGS, 0)
            }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        private const val AUTHORITY = "mediaplayer.app.test.documents"

        /** Set once a query arrives on the main thread, where a scan would freeze the screen. */
        var queriedOnMainThread = false

        /** Registers the provider and returns the tree URI of the folder. */
        fun treeUriOf(folder: File): Uri {
            Robolectric.buildContentProvider(FolderDocumentsProvider::class.java)
                .create(ProviderInfo().apply { authority = AUTHORITY })
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.absolutePath)
        }
    }
}
