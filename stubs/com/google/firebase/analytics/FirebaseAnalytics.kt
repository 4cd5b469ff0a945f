// Stand-in for Firebase Analytics (com.google.firebase.analytics), written for this project from the
// calls its code makes; not the vendor's code. Events are kept in memory (and logged to logcat) so a
// test can read them; the user id and properties go to logcat.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAnalytics private constructor() {
    /** Test hook: the events logged so far, name and parameters, oldest first. */
    val loggedEvents: MutableList<Pair<String, Bundle?>> = java.util.Collections.synchronizedList(mutableListOf())

    private val instanceId = UUID.randomUUID().toString().replace("-", "")

    val appInstanceId: Task<String>
        get() = Tasks.onMain { instanceId }

    fun logEvent(name: String, params: Bundle?) {
        Log.d(TAG, "logEvent $name $params")
        loggedEvents.add(name to params)
    }

    fun setUserId(id: String?) {
        Log.d(TAG, "setUserId $id")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.d(TAG, "setUserProperty $name=$value")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
