/*
 * The signed-in user that CredentialConverter hands back after a Firebase sign-in, as
 * FirebaseUserWrapper.
 */
package app.core

interface AuthUser {
    fun unlink(type: ProviderType, event: Int)
    fun refreshIdToken(event: Int)
    fun getUid(): String
    fun getDisplayName(): String
    fun getRegTime(): Pair<Long, Boolean>
    fun normalizePlatformJson()
    fun getPhotoUrl(): String
    fun getIsNewUser(): Boolean?
}
