// Stand-in for Firebase Auth credentials (com.google.firebase.auth), written for this project from
// the calls its code makes; not the vendor's code. A credential names its provider and the account
// at that provider; the Facebook and Play Games stand-ins put that account id in the token or code
// they hand out ("fbtoken.<id>.<nonce>", "gpcode.<id>.<nonce>"), which here stands for the
// provider's own check of the token.
package com.google.firebase.auth

class AuthCredential internal constructor(
    val provider: String,
    internal val providerUid: String,
)

object FacebookAuthProvider {
    const val PROVIDER_ID = "facebook.com"

    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential =
        AuthCredential(PROVIDER_ID, accountOf(accessToken, "fbtoken"))
}

object PlayGamesAuthProvider {
    const val PROVIDER_ID = "playgames.google.com"

    @JvmStatic
    fun getCredential(serverAuthCode: String): AuthCredential =
        AuthCredential(PROVIDER_ID, accountOf(serverAuthCode, "gpcode"))
}

/** The account id inside "<prefix>.<id>.<nonce>"; any other token stands for itself. */
private fun accountOf(token: String, prefix: String): String {
    val parts = token.split('.')
    return if (parts.size >= 3 && parts[0] == prefix && parts[1].isNotEmpty()) parts[1] else token
}
