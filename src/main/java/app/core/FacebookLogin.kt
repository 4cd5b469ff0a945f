/*
 * Runs a Facebook login as an AsyncTask. If the current access token is still valid, onFinish
 * reuses it. Otherwise it registers callbacks on a fresh CallbackManager and starts a
 * read-permission login. The manager is kept in the companion object so that handleActivityResult
 * can pass it the activity result and then drop it. Each outcome ends in one call to finish,
 * either with the converted token or with an error.
 */
package app.core

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class FacebookLogin<T>(private val convert: (AccessToken) -> T?) : AsyncTask<T?> {

    companion object {
        @Volatile
        internal var callbackManager: CallbackManager? = null
        private val logger: Logger = Logger(FacebookLogin::class)

        /**
         * 处理Activity返回的结果
         */
        fun handleActivityResult(data: ActivityResultData) {
            // Does nothing when no login is pending. After forwarding, the manager is cleared even
            // if forwarding threw, so a later result cannot reach an old callback.
            if (callbackManager != null) {
                try {
                    callbackManager!!.onActivityResult(data.requestCode, data.resultCode, data.data)
                } catch (e: Throwable) {
                    ErrorReporter.reportException(e)
                }
                callbackManager = null
            }
        }
    }

    /**
     * 触发FB登录流程
     */
    override fun onFinish(finish: (T?, Throwable?) -> Unit) {
        val token = AccessToken.getCurrentAccessToken()
        // A valid token skips the login UI entirely. Convert may still return null, which finish
        // receives as a null result with no error.
        if (token != null && !token.isExpired) {
            val result = convert(token)
            finish(result, null)
            return
        }

        // Stored before the login starts so handleActivityResult can reach it when the activity
        // returns.
        val callBackManager=CallbackManager.Factory.create().also {
            callbackManager=it
        }
        LoginManager.getInstance().apply {

            // 注册login回调
            registerCallback(callBackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    logger.debug { "login success" }
                    finish(convert(result.accessToken), null)
                }

                override fun onCancel() {
                    logger.debug { "login cancel" }
                    // Cancellation is reported as a LoginError keyed by LoginCancel's ordinal, so
                    // callers can tell it apart from SDK errors.
                    finish(null, LoginError(ResTextKey.LoginCancel.ordinal, "fb login cancel"))
                }

                override fun onError(error: FacebookException) {
                    logger.debug(error) { "login error" }
                    finish(null, error)
                }

            })

            // 拉取授权, 授权权限包含用户公开信息与邮箱, 开启时再加上用户好友信息
            val permissions = mutableListOf("public_profile", "email")
            // user_friends is requested only when the friends setting is on at the moment login
            // starts.
            if (AppContext.settings.isFriendsEnabled) {
                permissions.add("user_friends")
            }
            logInWithReadPermissions(ActivityHolder.getActivity(), permissions)
        }

    }

    override fun cancel() {
        try {
            LoginManager.getInstance().logOut()
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
        }
    }


}
