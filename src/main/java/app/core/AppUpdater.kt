/*
 * Drives Google Play in-app updates. startUpdate stores whether the update is forced, asks the
 * manager for update info, and on UPDATE_AVAILABLE launches an immediate flow (forced) or a
 * flexible flow (not forced) on the main thread. In a flexible flow a listener waits for the
 * download to finish, then shows a bottom popup whose confirm button installs the update. onResume
 * reads the stored flag to offer the popup again or to relaunch an interrupted forced flow. The
 * manager is built lazily from the current activity, and if building it fails, onResume and
 * startUpdate return early.
 */
package app.core

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdater {
    
    companion object {
        private val log = Logger(AppUpdater::class)
        /**
         * Shared by all instances and read and written only inside runOnMain blocks; it stops a
         * second popup when both the install listener and onResume report DOWNLOADED.
         */
        @Volatile
        private var isPopupShown = false

        /**
         * The lazy block runs once, so a null result from a failed creation is cached and creation
         * is never retried.
         */
        private val managerLazy: Lazy<AppUpdateManager?>
        init {
            managerLazy = lazy {
                var um: AppUpdateManager? = null
                try {
                    // AppContext.activity must be set on the first getManager call; if it is null,
                    // the thrown exception is caught here, reported, and null is cached.
                    um = AppUpdateManagerFactory.create(AppContext.activity!!)
                } catch (th: Throwable) {
                    ErrorReporter.reportException(th)
                }
                um
            }
        }

        private fun getManager(): AppUpdateManager? = managerLazy.value
    }
    
    fun onResume(){
        val manager = getManager() ?: return
        // This flag is written by startUpdate, so it reflects the mode of the last requested
        // update.
        val force = MmkvStore.getInstance().getBoolean("update_force")
        log.logDebugLazy { "onResume force:$force" }
        manager.appUpdateInfo.addOnSuccessListener {
            // A flexible update that finished downloading but was never installed is offered again
            // on every resume.
            if (it.installStatus() == InstallStatus.DOWNLOADED && !force) {
                showPopup(manager)
            }
            // A forced flow the user left before it finished is relaunched as an immediate flow
            // with the info just fetched.
            if (it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS && force) {
                ThreadUtil.runOnMain { startUpdateFlow(manager, it, AppUpdateType.IMMEDIATE) }
            }
        }
    }
    
    fun startUpdate(force: Boolean) {
        log.logDebugLazy { "update start type:$force" }
        val manager = getManager() ?: return
        // The flag is stored before the info request so a later onResume knows the requested mode
        // even if this query fails.
        MmkvStore.getInstance().putBoolean("update_force", force, true)
        // A complete listener is used instead of a success listener so a failed query is logged
        // and then ignored.
        manager.appUpdateInfo.addOnCompleteListener { task ->
            if (!task.isSuccessful){
                log.logDebugLazy { "update complete err:${task.exception}" }
                return@addOnCompleteListener
            }
            val appUpdateInfo = task.result
            log.logDebugLazy { "update addOnSuccessListener type:$force" }
            // Only UPDATE_AVAILABLE starts a flow here; an update that is already in progress is
            // handled by onResume.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                log.logDebugLazy { "update has update task, update type:$force" }
                ThreadUtil.runOnMain {
                    startUpdateFlow(manager, appUpdateInfo, if (force) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE)
                }
            }
        }
    }
    
    private fun startUpdateFlow( manager: AppUpdateManager, updateInfo: AppUpdateInfo, type :Int ) {
        log.logDebugLazy { "start Update type:$type" }
        // This variable is captured by both lambdas and stays null for immediate flows, which is
        // how the result handler tells the two modes apart.
        var installStateUpdatedListener: InstallStateUpdatedListener? = null
        if (type == AppUpdateType.FLEXIBLE) {
            val listener = InstallStateUpdatedListener { state ->
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    log.logDebugLazy { "startUpdate InstallStateUpdatedListener downloaded" }
                    showPopup(manager)
                    // The listener removes itself after the first DOWNLOADED state, so this flow
                    // triggers the popup only once.
                    if (installStateUpdatedListener != null) {
                        manager.unregisterListener(installStateUpdatedListener!!)
                    }
                }
            }
            installStateUpdatedListener = listener
            manager.registerListener(listener)
        }

        // Request code of the update flow result
        val requestCode = 6007
        // The handler is registered under the same request code that is passed to
        // startUpdateFlowForResult, so the result of this flow reaches it.
        AppSetup.registerEvent(requestCode,
            EventHub.getBus().register<ActivityResultData> { eventType, data, eventHandlerContext ->
                when (val resultCode = data?.resultCode) {
                    RESULT_OK -> {
                        log.logDebugLazy { "startUpdate update OK" }
                    }

                    // On cancel or failure, a flexible flow only drops its install listener. An
                    // immediate flow calls startUpdate(true), which queries again and relaunches
                    // the flow, so a forced update keeps reappearing until it is accepted.
                    RESULT_CANCELED,
                    ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                        log.logDebugLazy { "startUpdate cancel or update fail type:$type" }
                        if (installStateUpdatedListener != null) {
                            manager.unregisterListener(installStateUpdatedListener!!)
                        }else if (type == AppUpdateType.IMMEDIATE) {
                            startUpdate(true)
                        }
                    }
                }
            }
        )
        
        // If force type is IMMEDIATE start appUpdateManager.startUpdateFlowForResult()
        // If force type is FLEXIBLE start appUpdateManager.startUpdateFlowForResult() and show a message after the update is downloaded
        manager.startUpdateFlowForResult(updateInfo, type, AppContext.activity!!, requestCode)
    }

    private fun showPopup(manager : AppUpdateManager) {
        // Shows a popup offering to install the downloaded update
        ThreadUtil.runOnMain {
            // The check and the set below both run on the main thread, so two queued calls cannot
            // both get past this guard.
            if (isPopupShown) return@runOnMain
            val act = AppContext.activity!!
            val rootView = act.window.decorView.rootView as ViewGroup
            val inflater = LayoutInflater.from(act)
            val customView = inflater.inflate(
                ResourceUtil.getLayoutId(act, "foocats_res_update_popwindow"), null
            )

            val popupWindow = PopupWindow(customView)
            popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
            // The popup is full width, 58 dp tall, and anchored to the bottom of the activity's
            // root view.
            popupWindow.height = ResourceUtil.dpToPx(act, 58f)
            // Not focusable, so the popup does not take key focus from the activity underneath.
            popupWindow.isFocusable = false
            popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0)

            val btnYes = customView.findViewById<TextView>(ResourceUtil.getViewId(act, "tv_pop_update"))
            val btnCancel = customView.findViewById<TextView>(ResourceUtil.getViewId(act, "tv_pop_cancel"))

            btnYes!!.setOnClickListener {
                // completeUpdate installs the downloaded update and restarts the app, so this
                // click neither dismisses the popup nor resets the flag.
                manager.completeUpdate()
            }
            btnCancel!!.setOnClickListener {
                popupWindow.dismiss()
                // Offered again on a later resume while the update stays downloaded.
                isPopupShown = false
            }

            // The flag is set after showing the popup, so later calls skip it until Cancel clears
            // the flag.
            isPopupShown = true
        }
    }
}
