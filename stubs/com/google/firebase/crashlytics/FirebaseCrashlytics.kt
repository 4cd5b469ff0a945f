// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), written for this project from
// the calls its code makes; not the vendor's code. Reports go to logcat.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun setUserId(id: String) {
        Log.i(TAG, "setUserId $id")
    }

    fun recordException(t: Throwable) {
        Log.w(TAG, "recordException", t)
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
