/*
 * Stores a key alongside its AES-encrypted form, which is computed once at construction and may be
 * null.
 */
package app.core

internal class HashedKey(private val rawKey: String) {
    val hashedKey: String? = CryptoUtils.encryptAes(rawKey)
}
