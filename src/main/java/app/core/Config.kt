package app.core

/**
 * The SDK's build settings. The encoded members hold this project's own values, RC4-encrypted with
 * getEncodedKey() and Base64-encoded; decodeString (TextUtilsKt) turns them back where they are used.
 */
object Config {
    // Backend host name; the runs map it to the local backend stand-in, remote-config api_url replaces it
    val host: String = "sdk.test"

    val indexUrl: String = "https://$host"

    val userUrl: String = "https://$host/sdk/user"

    // Push/sign-in provider: "firebase" or "huawei"
    val provider: String = "firebase"

    // Log tag, worker-thread prefix and native library name
    const val sdkName: String = "foocats"

    fun getSdkName(): String = sdkName

    // The request-parameter name of the billing order parameter (ChargeHandler)
    val encodedSignature: String = "LmFbj/vxLYk0+ko="

    // The analytics user-property name of the first-open time (AppInitializer)
    val encodedToken: String = "J3xPj+fxKYEr/g=="

    fun getEncodedKey(): String = "fcRc4Key#2025"

    // The AES key of encryptAes/decryptAes
    fun getEncodedSecret(): String = "J3B+j/rlOJF3rWWLS7lHFw=="

    // The two characters put before each encryptAes result
    fun getEncodedSuffix(): String = "NyI="

    // Debug builds of the SDK buy with a fixed test country
    fun isDebugEnabled(): Boolean = false
}
