/*
 * Holds secrets in a map in memory for the life of the instance.
 */
package app.obsalin.core

class MemorySecretStore : SecretStore {
    private val values = mutableMapOf<String, String>()

    override suspend fun get(ref: String): String? = values[ref]
    /**
     * sessionOnly is not used here, so every value stays until remove or clear, and a repeated ref
     * overwrites the old value.
     */
    override suspend fun put(ref: String, value: String, sessionOnly: Boolean) {
        values[ref] = value
    }

    override suspend fun remove(ref: String) {
        values.remove(ref)
    }

    override suspend fun clear() {
        values.clear()
    }
}
