/*
 * Produces a Firebase Play Games credential from a Google sign-in. onFinish first registers one
 * EventHub callback and then tries silent sign-in. If silent sign-in fails, it launches the
 * interactive sign-in activity, and both paths end in that same callback. The callback turns the
 * signed-in account into a server auth code and then into a PlayGamesAuthProvider credential, and
 * hands either the credential or an error to finish. The GoogleSignInClient lives in the
 * companion, so every instance shares it, and cancel signs out through it.
 */
package app.core

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.Games
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.PlayGamesAuthProvider

internal class GooglePlayLoginHandler : AsyncTask<AuthCredential?> {

    companion object {
        private val logger = Logger(GooglePlayLoginHandler::class)

        // 持有 GoogleSignInClient
        private val clientLazy = lazy {
            var gid: GoogleSignInClient? = null
            try {
                val res = ResourceUtil.getStringByName(
                    activity!!,
                    "foocats_res_google_web_client_id"
                )
                logger.logDebugLazy {
                    "google web client-$res"
                }
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestServerAuthCode(res!!)
                    .build()
                gid = GoogleSignIn.getClient(activity!!, gso)
            } catch (e: Throwable) {
                ErrorReporter.reportException(e)
            }
            gid
        }

        private fun getClient(): GoogleSignInClient? = clientLazy.value

        private fun onSilentSignInComplete(
            requestCode: Int,
            client: GoogleSignInClient,
            task: Task<GoogleSignInAccount>
        ) {
            // On success the Task goes straight to the registered callback. Otherwise the request
            // code is registered with AppSetup and the sign-in intent is launched, and its result
            // later returns to the callback as ActivityResultData.
            if (task.isSuccessful) {
                EventHub.send(requestCode, task, true)
            } else {
                // start activity; 6005 is the sign-in request code
                AppSetup.registerEvent(6005, requestCode)
                activity!!.startActivityForResult(
                    client.signInIntent,
                    6005
                )
            }
        }

    }

    override fun onFinish(finish: (AuthCredential?, Throwable?) -> Unit) {
        val client = getClient()
        // When client is null, the inline message lambda runs, reports the failure through finish
        // and returns from onFinish, so requireNotNull never throws here.
        requireNotNull(client) {
            finish(null, Exception("google play login handler client is null"))
            return
        }

        fun onTask(task: Task<GoogleSignInAccount>) {
            if (task.isSuccessful) {
                // Any exception while reading the account or setting the popup view gives a null
                // authCode, which is handled below as an empty code.
                val authCode = try {
                    task.getResult(ApiException::class.java)?.let {
                        Games.getGamesClient(activity!!, it).setViewForPopups(
                            activity!!.window.decorView
                        )
                        it.serverAuthCode
                    }
                } catch (e: Throwable) {
                    ErrorReporter.reportException(e)
                    null
                }
                requireNotNull(authCode) {
                    finish(null, Exception("gp login authCode empty"))
                    return
                }
                val credential = PlayGamesAuthProvider.getCredential(authCode)
                finish(credential, null)
            } else {
                finish(null, task.exception)
            }
        }
        // p is either the silent sign-in Task or ActivityResultData holding the activity's result
        // intent. The intent is first parsed into a Task, so both paths finish in onTask.
        val requestCode = EventHub.getBus().registerCallback<Any> { _, p, _ ->
            if (p is ActivityResultData) {
                when (val data = p.data) {
                    null -> finish(null, Exception("google login callback but data intent is null"))
                    else -> GoogleSignIn.getSignedInAccountFromIntent(data)
                        .addOnCompleteListener(activity!!) {
                            onTask(it)
                        }
                }
            } else {
                onTask(p as Task<GoogleSignInAccount>)
            }
        }

        client.silentSignIn().addOnCompleteListener(activity!!) { task: Task<GoogleSignInAccount> ->
            onSilentSignInComplete(requestCode, client, task)
        }
    }

    override fun cancel() {
        try {
            getClient()?.signOut()
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
        }
    }
}
