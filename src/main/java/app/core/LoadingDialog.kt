/*
 * Provides one shared progress dialog that cannot be cancelled. It is bound to AppContext.activity
 * when first accessed. When shown, onCreate inflates a custom layout found by resource name, keeps
 * its text view for setMessage, and sizes the window to wrap its content.
 */
package app.core

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

/**
 * 加载等待框
 */
class LoadingDialog : ProgressDialog(AppContext.activity) {

    companion object {
        /**
         * Created on first access to instance, so it keeps whichever activity AppContext.activity
         * held at that moment.
         */
        private val instanceLazy = lazy { LoadingDialog() }

        val instance: LoadingDialog get() = instanceLazy.value
    }

    private var messageView: TextView? = null

    private fun initView() {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        try {
            val layoutId: Int = ResourceUtil.getLayoutId(context, "foocats_res_custom_dialog")
            val layout: View = layoutInflater.inflate(layoutId, null)
            val viewId: Int = ResourceUtil.getViewId(context, "tv_load_dialog")
            this.messageView = layout.findViewById(viewId)
            this.setContentView(layout)
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
        }
        //取到 window 对象
        this.window!!.apply {
            val lp: WindowManager.LayoutParams = attributes
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = lp
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.initView()
    }

    /**
     * Does nothing before onCreate or after a failed inflate; null or empty clears the text.
     */
    fun setMessage(message: String?) {
        if (message.isNullOrEmpty()) {
            this.messageView?.text = ""
        } else {
            this.messageView?.text = message
        }
    }
}
