package app.core

import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException

/**
 * The Firebase Auth side of a provider login: signs in with, or links, a provider credential and
 * hands back the signed-in user as an [AuthUser]; convert() signs Firebase Auth out.
 */
class CredentialConverter {

    fun signInWithCredential(credential: AuthCredential, complete: (AuthUser?, Throwable?) -> Unit) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener { task ->
                if (task.isSuccessful && task.result.user != null) {
                    complete(fromAuthResult(task.result), null)
                } else {
                    complete(null, task.exception ?: Exception("sign in with credential error but no exception"))
                }
            }
    }

    /**
     * Links the credential to the current user and answers 1 when linked, 2 when the credential
     * already belongs to another account, and 0 on any other failure; 0 and 2 always carry the
     * exception.
     */
    fun linkCredential(credential: AuthCredential, complete: (Int, Throwable?) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            complete(0, Exception("link credential but no current user"))
            return
        }
        user.linkWithCredential(credential)
            .addOnCompleteListener { task ->
                val error = task.exception
                when {
                    task.isSuccessful -> complete(1, null)
                    error is FirebaseAuthUserCollisionException -> complete(2, error)
                    else -> complete(0, error ?: Exception("link credential error but no exception"))
                }
            }
    }

    fun convert() {
        FirebaseAuth.getInstance().signOut()
    }

    companion object {
        /**
         * When creationTimestamp is missing, the current time stands in and the second value is
         * true to mark it as substituted.
         */
        fun fromAuthResult(result: AuthResult): AuthUser {
            val user = result.user!!
            val creationTimestamp = user.metadata?.creationTimestamp
            val regTime = Pair(creationTimestamp ?: Clock.currentTimeMillis(), creationTimestamp == null)
            return FirebaseUserWrapper(user, regTime, result.additionalUserInfo?.isNewUser)
        }
    }
}
