/*
 * Adapts a Firebase user to AuthUser. Profile getters return the user's own fields, with empty
 * strings when the photo URL or display name is missing. Token refresh and unlinking run as
 * Firebase tasks, and their outcomes are sent through EventHub under the event id the caller
 * passed in. Failed tasks are also reported to ErrorReporter.
 */
package app.core

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult

internal class FirebaseUserWrapper(
    private val user: FirebaseUser,
    private val regTime: Pair<Long, Boolean>,
    private val isNewUser: Boolean?,
) : AuthUser {

    /**
     * On failure a null token is still sent, so the caller's event completes either way. A
     * placeholder exception is reported when the failed task carries none.
     */
    private fun onRefreshTokenComplete(event: Int, task: Task<GetTokenResult>) = when {
        task.isSuccessful ->
            EventHub.send(event, task.result.token, true)

        else -> {
            ErrorReporter.reportException(
                task.exception ?: Exception("get token error but no exception")
            )
            EventHub.send(event, null, true)
        }
    }

    private fun onUnlinkComplete(event: Int, task: Task<*>) = when {
        task.isSuccessful ->
            EventHub.send(event, true)

        else -> {
            ErrorReporter.reportException(
                task.exception ?: Exception("unlink fail but no exception")
            )
            EventHub.send(event, false)
        }
    }

    override fun normalizePlatformJson() {
        CredentialConverter().convert()
    }

    override fun refreshIdToken(event: Int) {
        // Passing false lets Firebase return its cached token unless that token has expired,
        // instead of forcing a refresh.
        user.getIdToken(false)
            .addOnCompleteListener { task ->
                val doneEvent = event
                onRefreshTokenComplete(doneEvent, task)
            }
    }

    override fun unlink(type: ProviderType, event: Int) {
        // Maps the provider type to its Firebase provider id. Any other type fails at once with
        // false and never reaches Firebase.
        val key = when (type) {
            ProviderType.gp -> "playgames.google.com"
            ProviderType.fb -> "facebook.com"
            else -> {
                ErrorReporter.reportException(
                    Exception("unlink not support-$type")
                )
                EventHub.send(event, false)
                return
            }
        }

        user.unlink(key)
            .addOnCompleteListener { task -> onUnlinkComplete(event, task) }
    }

    override fun getIsNewUser(): Boolean? = isNewUser

    override fun getUid(): String = user.uid

    override fun getPhotoUrl(): String = user.photoUrl?.toString() ?: ""

    override fun getDisplayName(): String = user.displayName ?: ""

    override fun getRegTime(): Pair<Long, Boolean> = regTime
}
