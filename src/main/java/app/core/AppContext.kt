package app.core

import android.app.Activity
import com.f.Foocats_Native

/**
 * Volatile, so a write from one thread is seen by others.
 */
@Volatile
var activity: Activity? = null
@Volatile
var token: String? = null

/**
 * The activity is stored before the preference migration and the native init run.
 */
fun ErrorReporter.initialize(c: Activity) {
    activity = c
    MmkvStore.migrateFromSharedPrefs()
    Foocats_Native.init()
}

fun ErrorReporter.setTokenFor(s: String?) {
    token = s
}
