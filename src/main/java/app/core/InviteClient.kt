package app.core

import android.content.Intent
import android.net.Uri
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

/**
 * Sends a social invite with the link and text from /sdk/user/inviteInfo: fb through the Facebook
 * share dialog, any other type through Android's share sheet. Each call answers its callback id
 * with 1 on success and 0 otherwise.
 */
class InviteClient(handler: SocialInviteHandler) {

    fun sendFbInvite(link: String, text: String, cbId: Int) {
        try {
            val content = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .setQuote(text)
                .build()
            // The dialog's result comes back through onActivityResult, which FacebookLogin routes
            // to the pending callback manager.
            val manager = CallbackManager.Factory.create().also {
                FacebookLogin.callbackManager = it
            }
            ShareDialog(AppContext.requireActivity()!!).apply {
                registerCallback(manager, object : FacebookCallback<Sharer.Result> {
                    override fun onSuccess(result: Sharer.Result) {
                        EventHub.send(cbId, 1)
                    }

                    override fun onCancel() {
                        EventHub.send(cbId, 0)
                    }

                    override fun onError(error: FacebookException) {
                        ErrorReporter.reportException(error)
                        EventHub.send(cbId, 0)
                    }
                })
                show(content)
            }
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
            EventHub.send(cbId, 0)
        }
    }

    fun sendInvite(link: String, text: String, cbId: Int) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "$text $link")
            val activity = AppContext.requireActivity()!!
            activity.startActivity(Intent.createChooser(intent, null))
            EventHub.send(cbId, 1)
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
            EventHub.send(cbId, 0)
        }
    }
}
