/*
 * Defines a suspending store of secret strings keyed by reference, with operations to save, read
 * or delete one entry, or wipe all entries.
 */
package app.obsalin.core

interface SecretStore {
    @Throws(
        java.io.IOException::class,
        java.security.InvalidAlgorithmParameterException::class,
        java.security.InvalidKeyException::class,
        java.security.KeyStoreException::class,
        java.security.NoSuchAlgorithmException::class,
        java.security.NoSuchProviderException::class,
        java.security.UnrecoverableKeyException::class,
        java.security.cert.CertificateException::class,
        javax.crypto.BadPaddingException::class,
        javax.crypto.IllegalBlockSizeException::class,
        javax.crypto.NoSuchPaddingException::class
    )
    suspend fun put(ref: String, value: String, sessionOnly: Boolean)

    suspend fun get(ref: String): String?

    suspend fun remove(ref: String)
    suspend fun clear()
}
