/*
 * Shows an update prompt on the main thread. A forced update always opens UpdateNoticeDialog,
 * using the given url or, when it is null or empty, the Play Store page for the current activity's
 * package. An optional update without a url goes through AppUpdater instead.
 */
package app.core

object UpdatePrompt {
    fun showUpdatePrompt(force: Boolean, url: String?) {
        ThreadUtil.instance.runOnMain {
            if (force) {
                val target = if (url.isNullOrEmpty()) {
                    val activity = AppContext.getActivity()!!
                    val packageName = activity.packageName
                    "https://play.google.com/store/apps/details?id=${packageName}"
                } else {
                    url
                }
                val dialog = UpdateNoticeDialog("",force,target, isUpdate = true)
                dialog.show()
            } else {
                if (url.isNullOrEmpty()) {
                    val updater = AppUpdater()
                    updater.startUpdate(force)
                } else {
                    val dialog = UpdateNoticeDialog("",force,url, isUpdate = true)

                    dialog.show()
                }
            }
        }
    }
}
