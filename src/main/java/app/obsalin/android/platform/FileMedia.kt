package app.obsalin.android.platform

import app.obsalin.core.MediaStore
import java.io.File

/** [MediaStore] that keeps each entry as a file in [root], with "/" in paths stored as "__". */
class FileMedia(private val root: File) : MediaStore {
    /**
     * Every entry lies flat in root. A path that already contains "__" lists back with "/", so
     * "a__b" lists as "a/b".
     */
    private fun file(path: String) = File(root, path.replace("/", "__"))
    override suspend fun write(path: String, bytes: ByteArray) {
        // The directory is recreated here because clear() removes root itself.
        root.mkdirs()
        file(path).writeBytes(bytes)
    }
    /**
     * A missing entry reads as null.
     */
    override suspend fun read(path: String): ByteArray? = file(path).takeIf { it.exists() }?.readBytes()
    override suspend fun delete(path: String) { file(path).delete() }
    override suspend fun list(): List<String> =
        (root.listFiles() ?: emptyArray()).map { it.name.replace("__", "/") }.sorted()
    override suspend fun clear() { root.deleteRecursively() }
}
