/*
 * Forwards host Activity lifecycle callbacks and activity results to EventHub as SdkEvent
 * ordinals, each sent with the same true flag. The first access to this object runs
 * Foocats_SDK.initialize, so setup happens before any event is sent.
 */
package com.f

import android.app.Activity
import android.content.Intent
import app.core.ActivityResultData
import app.core.AppSetup
import app.core.EventHub
import app.core.SdkEvent
import kotlin.jvm.JvmStatic

object Foocats_SDKAndroid {
    init {
        Foocats_SDK.initialize()
    }

    @JvmStatic
    fun onCreate(activity: Activity) {
        EventHub.send(SdkEvent.OnCreate.ordinal, activity, true)
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        EventHub.send(SdkEvent.OnResume.ordinal, activity, true)
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        EventHub.send(SdkEvent.OnPause.ordinal, activity, true)
    }

    @JvmStatic
    fun onStop() {
        EventHub.send(SdkEvent.OnStop.ordinal, null, true)
    }

    @JvmStatic
    fun onActivityResult(reqCode: Int, respCode: Int, intent: Intent?) {
        val obj = ActivityResultData(reqCode, respCode, intent)
        EventHub.send(SdkEvent.OnActivityResult.ordinal, obj, true)
        val codeEvents = AppSetup.codeEvents
        // A request code registered in AppSetup.codeEvents also fires its mapped event with the
        // same result data, and the entry is then removed so it fires only once.
        val event: Int? = codeEvents.get(reqCode)
        if (event != null) {
            EventHub.send(event, obj, true)
            codeEvents.remove(reqCode)
        }
    }
}
