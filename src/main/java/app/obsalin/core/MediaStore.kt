package app.obsalin.core

/**
 * Store for binary media, keyed by a free-form [path].
 */
interface MediaStore {
    /** Store [bytes] at [path]. */
    suspend fun write(path: String, bytes: ByteArray)

    /** Fetch the bytes at [path], or `null` if absent. */
    suspend fun read(path: String): ByteArray?

    suspend fun delete(path: String)

    /**
     * Removes all stored media, not a single [path] like [delete].
     */
    suspend fun clear()

    /**
     * Returns the stored paths.
     */
    suspend fun list(): List<String>
}
