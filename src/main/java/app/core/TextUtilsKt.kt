/*
 * Text helpers. decodeString runs text through Rc4Cipher with Config's key, and getDefaultConfig
 * decodes the secret and suffix once and caches the pair.
 */
package app.core

import kotlin.random.Random

const val ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

/**
 * Evaluated on the first getDefaultConfig call, synchronized by default.
 */
private val configLazy = lazy {
    byteSourceOf(decodeString(Config.getEncodedSecret())) to decodeString(Config.getEncodedSuffix())
}

fun getDefaultConfig(): Pair<ByteSource, String> {
    return configLazy.value
}

fun decodeString(s: String): String {
    return Rc4Cipher.instance.decryptText(Config.getEncodedKey(), s).decodeToString()
}

fun randomAlphanumeric(size: Int): String {
    return buildString(size) {
        // Size 0 yields an empty string.
        for (i in 0..<size) {
            append(ALPHANUMERIC[Random.nextInt(ALPHANUMERIC.length)])
        }
    }
}

fun capitalize(cs: String): String {
    return if (cs.isNotEmpty()) {
        buildString {
            cs[0].let {
                // Only a lowercase first character is changed, so "abc" becomes "Abc".
                append(if (it.isLowerCase()) it.titlecase() else it.toString())
            }
            append(cs.substring(1))
        }
    } else
        cs
}
