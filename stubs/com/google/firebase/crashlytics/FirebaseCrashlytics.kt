// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), written for this project from
// the calls its code makes; not the vendor's code. Reports go to logcat and are kept in memory so a
// test can read them.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    /** Test hook: the exceptions recorded so far. */
    val recordedExceptions: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())

    /** Test hook: the log lines recorded so far. */
    val logLines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    var userId: String? = null
        private set

    fun setUserId(id: String) {
        userId = id
    }

    fun recordException(t: Throwable) {
        Log.w(TAG, "recordException", t)
        recordedExceptions.add(t)
    }

    fun log(message: String) {
        Log.i(TAG, message)
        logLines.add(message)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
