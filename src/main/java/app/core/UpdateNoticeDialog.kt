/*
 * Shows a modal notice that is either plain HTML text or an app-update prompt. onCreate inflates a
 * layout by resource name, finds four TextViews and wires the ok and cancel clicks. show()
 * prepares the text on a background thread, posts the view changes to the main thread and then
 * calls super.show, which runs onCreate on first display. With force set, the update prompt keeps
 * cancel hidden and the notice keeps ok invisible.
 */
package app.core

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.TextView

class UpdateNoticeDialog(
    private val text: String,
    private val force: Boolean,
    private val url: String?,
    private val isUpdate: Boolean
): Dialog(ActivityHolder.get()!!)  {
    @Volatile
    var contentView: TextView?=null
    @Volatile
    var okButton: TextView?=null
    @Volatile
    var cancelButton: TextView?=null
    @Volatile
    var titleView: TextView?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches cannot close the dialog, so only the button handlers
        // dismiss it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        val reslayout = ResourceUtil.getLayoutId(context, "foocats_res_notice_dialog")
        val dialogView = layoutInflater.inflate(reslayout, null)

        try {
            val resTv = ResourceUtil.getViewId(context, "tv_notice_content")
            contentView = dialogView.findViewById(resTv)
            // Without the content view, onCreate stops here, so window sizing and setContentView
            // are both skipped.
            if (contentView == null) return

            val resOk = ResourceUtil.getViewId(context, "tv_notice_ok")
            okButton = dialogView.findViewById<TextView>(resOk)

            val resCancel = ResourceUtil.getViewId(context, "tv_notice_cancel")
            cancelButton = dialogView.findViewById<TextView>(resCancel)

            val resTitle = ResourceUtil.getViewId(context, "tv_notice_title")
            titleView = dialogView.findViewById<TextView>(resTitle)

            okButton?.setOnClickListener { onOkClicked(it) }
            cancelButton?.setOnClickListener { onCancelClicked(it) }
        } catch (t: Throwable) {
            ErrorReporter.reportException(t, false)
            return
        }

        // Wrap-content sizing with a transparent window background lets the inflated layout's own
        // drawables define the visible shape.
        val params = window!!.attributes
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.attributes = params
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(dialogView)
    }

    override fun show() {

        // HTML parsing runs off the main thread, and each view update is posted back with
        // runOnMain.
        ThreadUtil.instance.executeAsync {
            var doneText = text
            if (isUpdate) {
                ThreadUtil.instance.runOnMain {
                    titleView?.text = ResourceUtil.getStringByName(ActivityHolder.get()!!, "foocats_res_text_ui_update_title")
                    this.contentView?.text = ResourceUtil.getStringByName(ActivityHolder.get()!!, "foocats_res_text_ui_update_content")

                    // Cancel stays hidden for a forced update, so the only way out of the dialog
                    // is the ok button, which opens the url.
                    if (this.cancelButton!=null && !force) {
                        this.cancelButton?.visibility = View.VISIBLE
                    }
                }
            } else {
                // Html.fromHtml understands the text-align values start, center and end but not
                // right, so "text-align: right" is rewritten to "text-align:end".
                val pattern = Regex("text-align\\s*:\\s*right")
                doneText = pattern.replace(doneText, "text-align:end")
                val spanned=
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(doneText, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    Html.fromHtml(doneText)
                }

                ThreadUtil.instance.runOnMain {
                    contentView?.text = spanned
                    // LinkMovementMethod makes links in the parsed HTML respond to taps.
                    contentView?.movementMethod=LinkMovementMethod.getInstance();
                    // INVISIBLE hides the ok button but keeps its space, so the layout does not
                    // shift.
                    if (okButton!=null) this.okButton?.visibility = if (force) View.INVISIBLE else View.VISIBLE
                }
            }
        }
        super.show()
    }

    private fun onOkClicked(v: View) {
        if (isUpdate) {
            // Opens the update url in an ACTION_VIEW activity started from the held activity; the
            // dialog itself stays open.
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val contentUrl: Uri = Uri.parse(url)
            intent.data = contentUrl
            val context = ActivityHolder.get()!!
            context.startActivity(intent)
        } else {
            dismiss()
        }
    }

    private fun onCancelClicked(v: View) {
        dismiss()
    }
}
