// Stand-in for the Facebook share dialog (com.facebook.share.widget), written for this project from
// the calls its code makes; not the vendor's code. Showing it stands for the user's choice in the
// Facebook app: after a post to the main looper the share is posted, or cancelled when a test says so
// (ShareDialog.setTestCancel), and the registered callback hears which.
package com.facebook.share.widget

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent

class ShareDialog(private val activity: Activity) {
    private var callback: FacebookCallback<Sharer.Result>? = null

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<Sharer.Result>?) {
        this.callback = callback
        (callbackManager as? CallbackManagerImpl)?.register(REQUEST_CODE) { resultCode, _ ->
            finish(resultCode == Activity.RESULT_OK)
            true
        }
    }

    fun show(content: ShareLinkContent) {
        lastContent = content
        Handler(Looper.getMainLooper()).post {
            if (content.contentUrl == null) {
                val cb = callback
                callback = null
                cb?.onError(FacebookException("share content has no link"))
            } else {
                finish(!cancel)
            }
        }
    }

    private fun finish(shared: Boolean) {
        val cb = callback ?: return
        callback = null
        if (shared) cb.onSuccess(Sharer.Result()) else cb.onCancel()
    }

    companion object {
        private const val REQUEST_CODE = 64207

        @Volatile
        private var cancel = false

        /** Test hook: the content of the last share shown. */
        @Volatile
        @JvmStatic
        var lastContent: ShareLinkContent? = null
            private set

        /** Test hook: true makes the following shares end as cancelled. */
        @JvmStatic
        fun setTestCancel(cancel: Boolean) {
            this.cancel = cancel
        }
    }
}
