/*
 * Runs Firebase sign-in with Google Play or Facebook credentials, a custom token, or anonymous
 * sign-in, and can also update the user's display name. Every outcome is posted to an EventBus
 * event id that the caller passes in. In a provider flow, the handler's onFinish delivers a
 * credential, and CredentialConverter signs in or links with it. signInWithLink adds a temporary
 * bus listener: link results are sent to it as Triple(code, error, credential), and it turns each
 * one into a Pair(status, user) for the caller. Task-based calls finish in companion handlers,
 * which post either the converted auth result or an exception.
 */
package app.core

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import io.github.aakira.napier.Napier

class FirebaseLoginHelper(
    val manager: SessionManager
) {


    fun signIn(callEvent: Int, type: ProviderType) {
        val userLogin = when (type) {
            ProviderType.gp -> GooglePlayLoginHandler()
            ProviderType.fb -> FacebookLogin { FacebookAuthProvider.getCredential(it.token) }
            else -> {
                // An unsupported provider fails at once with the LoginNoSupport code, and no
                // provider flow is started.
                EventBus.send(callEvent, CodedException(ResTextKey.LoginNoSupport.ordinal), true)
                return
            }
        }
        userLogin.onFinish { cred, error ->
            if (error == null) {
                val conv = CredentialConverter()
                // The code expects the provider to deliver a non-null credential whenever error is
                // null.
                conv.signInWithCredential(cred!!) { u, e ->
                    if (e != null) {
                        EventBus.send(callEvent, e, true)
                    } else {
                        EventBus.send(callEvent, u, true)
                    }
                }
            } else {
                EventBus.send(callEvent, error)
            }
        }
    }

    fun startLogin(callEvent: Int, type: ProviderType) = signIn(callEvent, type)

    /**
     * Statuses posted to callEvent: 3 for an unsupported provider, 0 for a failure (reported to
     * ErrorReporter), 1 passed through from link code 1, and 2 with the signed-in user.
     */
    fun signInWithLink(callEvent: Int, signIn: Boolean, type: ProviderType) {
        val userLogin = when (type) {
            ProviderType.gp -> GooglePlayLoginHandler()
            ProviderType.fb -> FacebookLogin { FacebookAuthProvider.getCredential(it.token) }
            else -> {
                EventBus.send(callEvent, Pair(3, null), true)
                return
            }
        }
        // The bus returns this id, and the link callbacks below post to it. Code 0 and code 1 are
        // forwarded, and any other code leads to a sign-in with the credential or to a failure.
        val listenerId = EventBus.bus.addListener<Triple<Int, Throwable?, AuthCredential?>> { _, d, _ -> val data = d!!
            if (data.first == 0) {
                ErrorReporter.reportException(data.second!!)
                EventBus.send(callEvent, Pair(0, null))
            } else if (data.first == 1) {
                EventBus.send(callEvent, Pair(1, null))
            } else {
                // When signIn is false, every code other than 0 and 1 counts as a failure, so
                // data.second must be non-null here.
                if (!signIn) {
                    ErrorReporter.reportException(data.second!!)
                    EventBus.send(callEvent, Pair(0, null))
                } else {
                    val conv = CredentialConverter()
                    // Example: Facebook linking returns code 2 with signIn true, so Triple(2, e,
                    // cred) arrives here and a successful sign-in posts Pair(2, user).
                    conv.signInWithCredential(data.third!!) { u, e ->
                        if (e != null) {
                            ErrorReporter.reportException(e)
                            EventBus.send(callEvent, Pair(0, null), true)
                        } else {
                            EventBus.send(callEvent,
                                Pair(2, u!!),
                                true)
                        }
                    }
                }
            }
        }
        userLogin.onFinish { cred, error ->
            if (error == null) {
                val conv = CredentialConverter()
                conv.linkCredential(cred!!) { code, e ->
                    Napier.d { "link ret-$code, error-$e" }
                    // Only code 2 with signIn true takes the branch that can restart the Google
                    // Play flow; every other result goes to the listener unchanged.
                    if (code != 2 || !signIn) {
                        EventBus.send(listenerId, Triple(code, e, cred), true)
                    } else {
                        if (userLogin is GooglePlayLoginHandler) {
                            // restart the provider flow to get a fresh credential
                            userLogin.cancel()
                            userLogin.onFinish { newCred, newError ->
                                // A failed or cancelled new flow is forwarded as code 0 with its error.
                                EventBus.send(listenerId, if (newCred != null) Triple(code, e, newCred) else Triple(0, newError, null), true)
                            }
                        } else {
                            EventBus.send(listenerId, Triple(code, e, cred), true)
                        }
                    }
                }
            } else {
                // A provider error becomes code 0, so the listener reports it and posts Pair(0,
                // null).
                EventBus.send(listenerId, Triple(0, error, null), true)
            }
        }
    }

    fun signInWithToken(token: String, callEvent: Int) {
        // The completion listener is tied to the current activity, and the call throws if
        // currentActivity() returns null.
        FirebaseAuth.getInstance().signInWithCustomToken(token)
            .addOnCompleteListener(ActivityTracker.currentActivity()!!) {
                onLinkComplete(callEvent, it)
            }
    }

    fun onLoginSuccess(token: String, callEvent: Int) = signInWithToken(token, callEvent)

    fun updateDisplayName(name: String, callEvent: Int) {
        val profileUpdates =
            UserProfileChangeRequest.Builder().setDisplayName(name).build()
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            user.updateProfile(profileUpdates)
                .addOnCompleteListener {
                    onNameUpdated(callEvent, it)
                }
        } else {
            // With no signed-in user, the code posts 1, the same value a successful update posts.
            EventBus.send(callEvent, 1, true)
        }
    }

    val currentUser: AuthUser? get() {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (firebaseUser != null) {
            // If metadata or its creation timestamp is missing, the current time is used and the
            // flag is true. If the timestamp is present, it is used and the flag is false.
            val creationTimestamp = firebaseUser.metadata?.creationTimestamp
            val data = Pair(creationTimestamp ?: Clock.currentTimeMillis(),
                creationTimestamp == null)
            return FirebaseUserWrapper(firebaseUser, data, null)
        }
        return null
    }

    fun signInAnonymously(callEvent: Int) {
        FirebaseAuth.getInstance().signInAnonymously()
            .addOnCompleteListener(ActivityTracker.currentActivity()!!) {
                onLoginComplete(callEvent, it)
            }
    }

    fun signOut() {
        // Cancels both provider flows through newly built handler objects; FirebaseAuth's own
        // sign-in state is not changed here.
        GooglePlayLoginHandler().cancel()
        FacebookLogin { FacebookAuthProvider.getCredential(it.token) }.cancel()
    }

    companion object {
        private fun onLoginComplete(callEvent: Int, task: Task<AuthResult>) {
            // Success needs both a successful task and a non-null user. Otherwise the exception,
            // if there is one, is reported, and a generic exception is posted when the task has
            // none.
            if (task.isSuccessful && task.result.user != null) {
                EventBus.send(callEvent, CredentialConverter.fromAuthResult(task.result), true)
            } else {
                task.exception?.run { ErrorReporter.reportException(this) }
                EventBus.send(callEvent,
                    task.exception ?: Exception("login error but no exception"), true)
            }
        }

        /**
         * Handles a task exactly as onLoginComplete does and is used for custom-token sign-in.
         */
        private fun onLinkComplete(callEvent: Int, task: Task<AuthResult>) {
            if (task.isSuccessful && task.result.user != null) {
                EventBus.send(callEvent, CredentialConverter.fromAuthResult(task.result), true)
            } else {
                task.exception?.run { ErrorReporter.reportException(this) }
                EventBus.send(callEvent,
                    task.exception ?: Exception("login error but no exception"), true)
            }
        }

        /**
         * Posts 1 on success, matching the no-user case in updateDisplayName.
         */
        private fun onNameUpdated(callEvent: Int, task: Task<Void>) {
            if (task.isSuccessful) {
                EventBus.send(callEvent, 1, true)
            } else {
                EventBus.send(callEvent, task.exception ?:
                Exception("update name error but no exception"), true)
            }
        }
    }

}
