// Stand-in for Play in-app updates (com.google.android.play.core.appupdate), written for this
// project from the calls its code makes; not the vendor's code. By default no update is offered;
// AppUpdateManagerFactory.setTestUpdate offers one. A flexible update "downloads" at once after its
// flow starts, and completeUpdate installs it.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateInfo internal constructor(
    val packageName: String,
    private val availability: Int,
    private val status: Int,
) {
    fun updateAvailability(): Int = availability
    fun installStatus(): Int = status
}

class AppUpdateManager internal constructor(private val packageName: String) {
    private val listeners = mutableListOf<InstallStateUpdatedListener>()

    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Tasks.onMain {
            AppUpdateInfo(packageName, AppUpdateManagerFactory.availability, AppUpdateManagerFactory.installStatus)
        }

    fun registerListener(listener: InstallStateUpdatedListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun unregisterListener(listener: InstallStateUpdatedListener?) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    /** Starts the update flow for an offered update; returns false when [info] offers none. */
    fun startUpdateFlowForResult(info: AppUpdateInfo, updateType: Int, activity: Activity, requestCode: Int): Boolean {
        // An immediate update left in progress is resumed, as the store does.
        val resumed = updateType == AppUpdateType.IMMEDIATE &&
            info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE && !resumed) return false
        AppUpdateManagerFactory.startedFlows.add(updateType)
        if (updateType == AppUpdateType.IMMEDIATE) {
            AppUpdateManagerFactory.availability = UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            return true
        }
        Tasks.onMain {
            publish(InstallStatus.DOWNLOADING)
            AppUpdateManagerFactory.installStatus = InstallStatus.DOWNLOADED
            publish(InstallStatus.DOWNLOADED)
        }
        return true
    }

    /** Installs a downloaded update; fails when nothing was downloaded. */
    fun completeUpdate(): Task<Void> = Tasks.onMain {
        check(AppUpdateManagerFactory.installStatus == InstallStatus.DOWNLOADED) { "no downloaded update" }
        AppUpdateManagerFactory.installStatus = InstallStatus.INSTALLED
        AppUpdateManagerFactory.availability = UpdateAvailability.UPDATE_NOT_AVAILABLE
        publish(InstallStatus.INSTALLED)
        null
    }

    private fun publish(status: Int) {
        val state = InstallState(status, packageName)
        synchronized(listeners) { listeners.toList() }.forEach { it.onStateUpdate(state) }
    }
}

object AppUpdateManagerFactory {
    @Volatile
    internal var availability = UpdateAvailability.UPDATE_NOT_AVAILABLE

    @Volatile
    internal var installStatus = InstallStatus.UNKNOWN

    /** Test hook: the update type of each update flow started, oldest first. */
    @JvmStatic
    val startedFlows: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())

    /**
     * Test hook: what the store reports next, an UpdateAvailability value and an InstallStatus
     * value (e.g. UPDATE_AVAILABLE and UNKNOWN to offer an update).
     */
    @JvmStatic
    fun setTestUpdate(availability: Int, installStatus: Int) {
        this.availability = availability
        this.installStatus = installStatus
    }

    @JvmStatic
    fun create(context: Context): AppUpdateManager = AppUpdateManager(context.packageName)
}
