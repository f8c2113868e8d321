package mediaplayer.app

/**
 * One scanned media file: the scanners build it from a java.io.File or a content URI, and
 * FileNumberMapper writes its name, path and type into the numbered mapping.
 */
data class MediaFile(
    val id: Long,
    val name: String,
    val path: String,
    val type: MediaType,
    val size: Long
)

/** Kind of media, chosen from the file extension; UNKNOWN files are skipped. */
enum class MediaType {
    VIDEO,
    AUDIO,
    IMAGE,
    UNKNOWN
}
