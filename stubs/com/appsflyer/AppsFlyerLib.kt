// Stand-in for the AppsFlyer SDK (com.appsflyer), written for this project from the calls its code
// makes; not the vendor's code. Once started, it hands each conversion listener the install's
// conversion data: an organic install unless a test sets other data (setTestConversionData), or a
// failure when the dev key is empty. Events are kept in memory so a test can read them; the store
// and preinstall settings go to logcat.
package com.appsflyer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(data: MutableMap<String, Any>?)
    fun onConversionDataFail(error: String?)
    fun onAppOpenAttribution(data: MutableMap<String, String>?)
    fun onAttributionFailure(error: String?)
}

class AppsFlyerLib private constructor() {
    private val main: Handler get() = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<AppsFlyerConversionListener>()
    private var devKey: String? = null
    private var started = false

    /** Test hook: the events logged so far, name and values, oldest first. */
    val loggedEvents: MutableList<Pair<String, Map<String, Any?>?>> = java.util.Collections.synchronizedList(mutableListOf())

    fun setOutOfStore(store: String) {
        Log.d(TAG, "setOutOfStore $store")
    }

    fun setPreinstallAttribution(mediaSource: String, campaign: String, siteId: String) {
        Log.d(TAG, "setPreinstallAttribution $mediaSource $campaign $siteId")
    }

    fun init(devKey: String?, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        this.devKey = devKey
        listener?.let { registerConversionListener(context, it) }
        return this
    }

    fun start(context: Context) {
        val waiting = synchronized(this) {
            if (started) return
            started = true
            listeners.toList()
        }
        waiting.forEach { deliver(it) }
    }

    fun registerConversionListener(context: Context, listener: AppsFlyerConversionListener) {
        val now = synchronized(this) {
            listeners.add(listener)
            started
        }
        if (now) deliver(listener)
    }

    fun logEvent(context: Context?, eventName: String, eventValues: Map<String, Any?>?) {
        Log.d(TAG, "logEvent $eventName $eventValues")
        loggedEvents.add(eventName to eventValues)
    }

    /** The install's id: made once and kept in the app's SharedPreferences. */
    fun getAppsFlyerUID(context: Context): String {
        val prefs = context.getSharedPreferences("stub_appsflyer", Context.MODE_PRIVATE)
        return prefs.getString("uid", null) ?: ("${System.currentTimeMillis()}-${UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE}").also {
            prefs.edit().putString("uid", it).commit()
        }
    }

    private fun deliver(listener: AppsFlyerConversionListener) {
        main.post {
            if (devKey.isNullOrEmpty()) {
                listener.onConversionDataFail("dev key is empty")
            } else {
                listener.onConversionDataSuccess(HashMap(conversionData))
            }
        }
    }

    companion object {
        private const val TAG = "AppsFlyer"
        private val instance = AppsFlyerLib()

        @Volatile
        private var conversionData: Map<String, Any> = organic()

        private fun organic(): Map<String, Any> =
            mapOf("af_status" to "Organic", "af_message" to "organic install", "is_first_launch" to true)

        /** Test hook: the conversion data delivered from now on (e.g. media_source, campaign, af_sub1). */
        @JvmStatic
        fun setTestConversionData(data: Map<String, Any>?) {
            conversionData = data ?: organic()
        }

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
