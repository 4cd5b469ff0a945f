// Stand-in for Firebase Auth (com.google.firebase.auth), written for this project from the calls its
// code makes; not the vendor's code. The stand-in holds its own user table in memory: a custom token
// (a JWT whose payload carries "uid", or a bare uid) signs that user in, a provider credential signs
// in the user linked to that provider account (creating one when none is), link/unlink edit the
// current user's providers, and signOut clears the current user.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import org.json.JSONObject
import java.util.UUID

open class FirebaseAuthException(message: String) : FirebaseException(message)

/** The credential already belongs to another user. */
class FirebaseAuthUserCollisionException(message: String) : FirebaseAuthException(message)

interface UserInfo {
    val providerId: String
    val uid: String
}

class FirebaseUserMetadata(val creationTimestamp: Long)

class GetTokenResult(val token: String?)

class AdditionalUserInfo(val isNewUser: Boolean)

class AuthResult(val user: FirebaseUser?, val additionalUserInfo: AdditionalUserInfo?)

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(name: String?): Builder {
            displayName = name
            return this
        }

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName)
    }
}

private class ProviderInfo(override val providerId: String, override val uid: String) : UserInfo

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    override val uid: String,
    created: Long,
) : UserInfo {
    override val providerId: String get() = "firebase"

    private val linked = mutableListOf<ProviderInfo>()
    internal var signInProvider: String = "custom"

    var displayName: String? = null
        private set

    /** The stand-in's users have no profile photo. */
    val photoUrl: Uri? get() = null

    val metadata: FirebaseUserMetadata? = FirebaseUserMetadata(created)

    /** The linked sign-in providers, in the order they were linked. */
    val providerData: List<UserInfo>
        get() = synchronized(auth) { linked.toList() }

    internal val isAnonymous: Boolean
        get() = synchronized(auth) { signInProvider == "anonymous" && linked.isEmpty() }

    internal fun providerUid(provider: String): String? = linked.firstOrNull { it.providerId == provider }?.uid

    internal fun addProvider(provider: String, providerUid: String) {
        linked.add(ProviderInfo(provider, providerUid))
    }

    internal fun removeProvider(provider: String): Boolean = linked.removeAll { it.providerId == provider }

    /** An ID token for this user: an unsigned JWT naming the project, the user and how they signed in. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.onMain {
        val now = System.currentTimeMillis() / 1000
        val project = FirebaseApp.getInstance().options.projectId
        val payload = JSONObject()
            .put("iss", "https://securetoken.google.com/$project")
            .put("aud", project)
            .put("sub", uid)
            .put("user_id", uid)
            .put("iat", now)
            .put("exp", now + 3600)
            .put("firebase", JSONObject().put("sign_in_provider", signInProvider))
        val token = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(payload.toString()) + "."
        GetTokenResult(token)
    }

    /** Adds the credential's provider to this user. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = Tasks.onMain {
        auth.link(this, credential)
        AuthResult(this, AdditionalUserInfo(false))
    }

    /** Removes [provider] from this user. */
    fun unlink(provider: String): Task<AuthResult> = Tasks.onMain {
        auth.unlink(this, provider)
        AuthResult(this, AdditionalUserInfo(false))
    }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> = Tasks.onMain {
        synchronized(auth) {
            request.displayName?.let { displayName = it }
        }
        null
    }

    private fun b64(text: String): String =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

class FirebaseAuth private constructor() {
    private val users = mutableMapOf<String, FirebaseUser>()
    private val links = mutableMapOf<Pair<String, String>, String>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCustomToken(token: String): Task<AuthResult> = Tasks.onMain {
        val uid = uidOfCustomToken(token)
            ?: throw FirebaseAuthException("The custom token format is incorrect.")
        synchronized(this) {
            val existing = users[uid]
            val user = existing ?: newUser(uid)
            signIn(user, "custom", existing == null)
        }
    }

    fun signInAnonymously(): Task<AuthResult> = Tasks.onMain {
        synchronized(this) {
            val current = currentUser
            if (current != null && current.isAnonymous) {
                AuthResult(current, AdditionalUserInfo(false))
            } else {
                signIn(newUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28)), "anonymous", true)
            }
        }
    }

    /** Signs in the user linked to the credential's account, creating and linking one when there is none. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = Tasks.onMain {
        synchronized(this) {
            val key = credential.provider to credential.providerUid
            val existing = links[key]?.let { users[it] }
            val user = existing ?: newUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28)).also {
                it.addProvider(credential.provider, credential.providerUid)
                links[key] = it.uid
            }
            signIn(user, credential.provider, existing == null)
        }
    }

    fun signOut() {
        currentUser = null
    }

    /** Test hook: forgets every user and link and signs out, as on a fresh Firebase project. */
    fun testReset() = synchronized(this) {
        users.clear()
        links.clear()
        currentUser = null
    }

    internal fun link(user: FirebaseUser, credential: AuthCredential) = synchronized(this) {
        if (user.providerUid(credential.provider) != null) {
            throw FirebaseAuthException("User has already been linked to the given provider.")
        }
        val key = credential.provider to credential.providerUid
        val owner = links[key]
        if (owner != null && owner != user.uid) {
            throw FirebaseAuthUserCollisionException("This credential is already associated with a different user account.")
        }
        user.addProvider(credential.provider, credential.providerUid)
        links[key] = user.uid
    }

    internal fun unlink(user: FirebaseUser, provider: String) = synchronized(this) {
        val providerUid = user.providerUid(provider)
            ?: throw FirebaseAuthException("User was not linked to an account with the given provider.")
        user.removeProvider(provider)
        links.remove(provider to providerUid)
    }

    private fun newUser(uid: String): FirebaseUser =
        FirebaseUser(this, uid, System.currentTimeMillis()).also { users[uid] = it }

    private fun signIn(user: FirebaseUser, provider: String, isNew: Boolean): AuthResult {
        user.signInProvider = provider
        currentUser = user
        return AuthResult(user, AdditionalUserInfo(isNew))
    }

    /** The "uid" claim of a JWT-shaped custom token, or the token itself when it is a bare id. */
    private fun uidOfCustomToken(token: String): String? {
        val parts = token.split('.')
        if (parts.size == 1) return token.takeIf { it.isNotBlank() }
        if (parts.size != 3) return null
        return try {
            val json = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            JSONObject(json).optString("uid").takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
