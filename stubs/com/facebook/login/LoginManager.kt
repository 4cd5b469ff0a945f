// Stand-in for Facebook Login (com.facebook.login), written for this project from the calls its code
// makes; not the vendor's code. Logging in starts the Facebook login screen for result (request code
// 64206) with the test user (LoginManager.setTestUser) in its intent; the screen's result, routed by the host to CallbackManager.onActivityResult, logs that user in
// (RESULT_OK with the screen's intent as its data: the user accepted) or cancels the login. A test
// answers the started screen through the host Activity's result.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import java.util.Date
import java.util.UUID

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        this.callback = callback
        (callbackManager as? CallbackManagerImpl)?.register(REQUEST_CODE) { resultCode, data ->
            deliver(resultCode, data)
            true
        }
    }

    fun logInWithReadPermissions(activity: Activity?, permissions: Collection<String>?) {
        val screen = Intent(ACTION_LOGIN)
        testUserId?.let { screen.putExtra(EXTRA_USER, it) }
        activity?.startActivityForResult(screen, REQUEST_CODE)
            ?: Handler(Looper.getMainLooper()).post { deliver(Activity.RESULT_CANCELED, null) }
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    /** Ends a login with the screen's result: a token for the user it names, a cancel or an error. */
    private fun deliver(resultCode: Int, data: Intent?) {
        val cb = callback ?: return
        callback = null
        if (resultCode != Activity.RESULT_OK) {
            cb.onCancel()
            return
        }
        val user = data?.getStringExtra(EXTRA_USER)
        if (data == null || user == null) {
            cb.onError(FacebookException("login result without a user"))
            return
        }
        val token = AccessToken("fbtoken.$user.${UUID.randomUUID()}", Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000))
        AccessToken.setCurrentAccessToken(token)
        cb.onSuccess(LoginResult(token))
    }

    companion object {
        private const val REQUEST_CODE = 64206
        private const val ACTION_LOGIN = "com.facebook.FacebookActivity"
        private const val EXTRA_USER = "stub_facebook_user"
        private val instance = LoginManager()

        @Volatile
        private var testUserId: String? = "fb-user-0001"

        /** Test hook: the Facebook user who logs in next, or null to make logins cancel. */
        @JvmStatic
        fun setTestUser(userId: String?) {
            testUserId = userId
        }

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
