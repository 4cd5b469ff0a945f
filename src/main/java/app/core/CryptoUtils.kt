/*
 * Process-wide helpers for hashing, checksums, Base64 and AES, plus cached lookups of the app's
 * signing identity and debuggable flag. Helpers that take a CipherSource, and the AES key in
 * defaultConfig.first, are cast to ByteArrayContent, so any other implementation throws
 * ClassCastException. encryptAes puts getAppSignature output and a seconds timestamp around the
 * plaintext, so it depends on the signature cache in SdkSettings. The results of getAppSignature
 * and isDebuggable are kept in SdkSettings and reused after the first successful lookup.
 */
package app.core

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Base64
import io.github.aakira.napier.Napier
import java.security.MessageDigest
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

fun exitApp() {
    System.exit(1)
}

fun getCurrentTimeMillis() = System.currentTimeMillis()

fun md5String(input: String): String = md5Hex(input.encodeToByteArray())

fun md5Hex(data: ByteArray): String {
    return try {
        val messageDigest = MessageDigest.getInstance("MD5")
        messageDigest.digest(data).let { digest ->
            StringBuffer().apply {
                digest.forEach {
                    // Masking with 0xFF widens the signed byte to 0..255 before hex formatting.
                    // Single digits are zero-padded so each byte yields two characters: byte -1
                    // gives ff and byte 10 gives 0a.
                    val hex = Integer.toHexString(0xFF and it.toInt())
                    append(if (hex.length == 1) "0$hex" else hex)
                }
            }.toString()
        }
    } catch (ex: Throwable) {
        // On failure, the error is reported and an empty string is returned instead of a
        // 32-character hash.
        ErrorReporter.reportException(ex)
        return ""
    }
}

fun crc32(input: String): Long {
    val crc32 = CRC32()
    // Hashes the string's UTF-8 bytes. The unsigned 32-bit checksum fits in a Long, from 0 to
    // 4294967295.
    return input.toByteArray().let { data ->
        crc32.update(data)
        crc32.value
    }
}

fun crc32Bytes(
    d: ByteArray,
    offset: Int,
    length: Int
): Long {
    val crc32 = CRC32()
    crc32.update(d, offset, length)
    return crc32.value
}

fun crc32Data(
    d: CipherSource,
    offset: Int,
    length: Int
): Long {
    val crc32 = CRC32()
    // offset and length must stay within the wrapped array, as CRC32.update requires.
    crc32.update((d as ByteArrayContent).bytes, offset, length)
    return crc32.value
}

fun decodeBase64(data: String): ByteArray? {
    // Empty input and undecodable Base64 both give null.
    if (data.isEmpty()) return null
    return try {
        Base64.decode(data.toByteArray(), Base64.NO_WRAP)
    } catch (_: Throwable) { null }
}

fun encodeBase64(data: ByteArray): String {
    if (data.isEmpty()) return ""
    return Base64.encodeToString(data, Base64.NO_WRAP)
}

fun decodeData(data: String): CipherSource? {
    if (data.isEmpty()) return null
    return try {
        ByteArrayContent(Base64.decode(data.toByteArray(), Base64.NO_WRAP))
    } catch (_: Throwable) { null }
}

fun encodeData(data: CipherSource): String {
    if (data.size() == 0) return ""
    return Base64.encodeToString((data as ByteArrayContent).bytes, Base64.NO_WRAP)
}

fun decryptAes(data: String): String? {
    // Without a configured key, both AES helpers return null. Empty ciphertext returns an empty
    // string without decrypting.
    if (defaultConfig.first.isEmpty()) return null
    if (data.isEmpty()) return ""
    val key = (defaultConfig.first as ByteArrayContent).bytes

    return try {
        val secretKeySpec = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply {
            init(Cipher.DECRYPT_MODE, secretKeySpec)
        }
        // Any decode, padding or key error is logged and yields null.
        cipher.doFinal(Base64.decode(data.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)).decodeToString()
    } catch (e: Throwable) {
        Napier.e(message = "", throwable = e, tag = "decrypt")
        null
    }
}

fun encryptAes(data: String): String? {
    if (defaultConfig.first.isEmpty()) return null
    val key = (defaultConfig.first as ByteArrayContent).bytes

    try {
        val ts = getCurrentTimeMillis() / 1000
        // The plaintext joins the signature, the data and Unix seconds with _^. For example, data
        // abc at second 1234 gives S_^abc_^1234, where S is the getAppSignature result.
        val raw = "${getAppSignature()}_^${data}_^$ts"
        val byteArray = raw.toByteArray(Charsets.UTF_8)
        val secretKeySpec = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply {
            init(Cipher.ENCRYPT_MODE, secretKeySpec)
        }
        val result = cipher.doFinal(byteArray)
        // The ciphertext is Base64-encoded and prefixed with defaultConfig.second.
        return defaultConfig.second + Base64.encodeToString(result, Base64.NO_WRAP)
    } catch (e: Throwable) {
        Napier.e(message = "", throwable = e, tag = "encrypt")
        return null
    }
}

fun getAppSignature(): String {
    // Recomputed on each call while the cache is empty, and once filled it holds packageName^md5
    // of the first signing certificate. A missing activity or package name returns an empty string
    // without caching. A lookup failure is logged and leaves the cache empty.
    if (SdkSettings.cachedValue == "") {
        val _activity = AppContext.activity ?: return ""
        val _name = _activity.packageName ?: return ""
        try {
            val info = _activity.packageManager.getPackageInfo(_name, PackageManager.GET_SIGNATURES).signatures!![0].toByteArray()
            SdkSettings.cachedValue = "$_name^${md5Hex(info)}"
        } catch (e: Throwable) {
            Napier.e(throwable = e, message = GetPackageErrorLog)
        }
    }
    return SdkSettings.cachedValue
}

fun isDebuggable(): Boolean {
    // The result is cached only when an activity exists. Without one, the result is false and the
    // next call looks again. An error reading the flags counts as not debuggable and is cached.
    if (SdkSettings.cachedFlag == null) {
        return AppContext.activity?.let { _activity ->
            ((try { _activity.applicationInfo.flags.and(ApplicationInfo.FLAG_DEBUGGABLE) } catch (e: Throwable) { 0 }) != 0).apply {
                SdkSettings.cachedFlag = this
            }
        } ?: false
    } else return SdkSettings.cachedFlag!!
}
