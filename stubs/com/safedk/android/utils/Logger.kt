// Stand-in for SafeDK's logger (com.safedk.android.utils), written for this project from the calls
// its code makes; not the vendor's code. It writes to logcat.
package com.safedk.android.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun d(message: String) {
        Log.d("SafeDK", message)
    }
}
