/*
 * Keeps media bytes in a map in memory, keyed by path, for the life of the instance.
 */
package app.obsalin.core

class MemoryMediaStore : MediaStore {
    private val files = mutableMapOf<String, ByteArray>()

    override suspend fun write(path: String, bytes: ByteArray) {
        // Writing an existing path replaces its entry, and the array is stored by reference.
        files[path] = bytes
    }

    override suspend fun read(path: String): ByteArray? = files[path]

    override suspend fun delete(path: String) {
        files.remove(path)
    }

    /**
     * Paths come back sorted in ascending string order.
     */
    override suspend fun list(): List<String> = files.keys.sorted()

    override suspend fun clear() {
        files.clear()
    }
}
