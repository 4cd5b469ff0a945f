// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), written for this project
// from the calls its code makes; not the vendor's code. The device holds one Google account
// (setTestAccount changes it); signing in gives that account and a fresh server auth code. Silent
// sign-in works only once the account signed in through the sign-in screen and until signOut.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/** A signed-in Google account. serverAuthCode is set when the options asked for one. */
class GoogleSignInAccount(
    val id: String,
    val displayName: String?,
    val serverAuthCode: String?,
)

class GoogleSignInOptions private constructor(
    internal val games: Boolean,
    internal val serverClientId: String?,
) {
    class Builder(base: GoogleSignInOptions) {
        private val games = base.games
        private var serverClientId: String? = base.serverClientId

        fun requestServerAuthCode(serverClientId: String): Builder {
            this.serverClientId = serverClientId
            return this
        }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(games, serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions(true, null)
    }
}

/** Signs the device account in and out for one set of options. */
class GoogleSignInClient internal constructor(
    private val context: Context,
    private val options: GoogleSignInOptions,
) {
    /** The interactive sign-in screen; its result intent goes to getSignedInAccountFromIntent. */
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(context.packageName).also { GoogleSignIn.signedInOptions = options }

    /** Gives the device account without UI; fails with SIGN_IN_REQUIRED (4) until it signed in on the screen. */
    fun silentSignIn(): Task<GoogleSignInAccount> = Tasks.onMain {
        if (!GoogleSignIn.granted) throw ApiException(4, "sign in required")
        GoogleSignIn.signIn(options, 4)
    }

    fun signOut(): Task<Void> = Tasks.onMain {
        GoogleSignIn.granted = false
        null
    }
}

object GoogleSignIn {
    internal const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"

    private var accountId: String? = "g-player-0001"
    private var accountName: String? = "Test Player"
    internal var granted = false

    /** Test hook: the account on the device, or null for none (sign-in then fails). */
    @JvmStatic
    fun setTestAccount(id: String?, displayName: String? = null) {
        accountId = id
        accountName = displayName
        granted = false
    }

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(context, options)

    /** The account chosen on the sign-in screen; a missing intent or account fails (12501 = canceled). */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        if (data == null) return Tasks.forException(ApiException(12501, "sign in canceled"))
        return Tasks.onMain { signIn(signedInOptions ?: GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, 12501).also { granted = true } }
    }

    internal var signedInOptions: GoogleSignInOptions? = null

    internal fun signIn(options: GoogleSignInOptions, failCode: Int): GoogleSignInAccount {
        val id = accountId ?: throw ApiException(failCode, "no account")
        signedInOptions = options
        // A server auth code is single use; it names the player so a backend can resolve it.
        val code = options.serverClientId?.let { "gpcode.$id.${UUID.randomUUID()}" }
        return GoogleSignInAccount(id, accountName, code)
    }
}
