/*
 * Sends ad impression, sign-up and login events to Firebase Analytics, taking their fields from
 * AdDataKey maps. initialize must run first to obtain the FirebaseAnalytics instance from the held
 * activity. If initialize fails or was never called, analytics stays null, the ?. calls log
 * nothing and runWithAnalytics returns false. Every send catches any Throwable and passes it to
 * ErrorReporter, so a failure never reaches the caller.
 */
package app.core

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseTracker : AnalyticsParamsSink {

    companion object {
        val instance = FirebaseTracker()
    }

    @Volatile
    private var analytics: FirebaseAnalytics?=null

    fun initialize() {
        try {
            analytics = FirebaseAnalytics.getInstance(ActivityHolder.get()!!)
        } catch (t: Throwable) {
            ErrorReporter.reportException(t, false)
        }
    }

    override fun sendSessionParams(params: Map<AdDataKey, Any?>) {
        try {
            // toString on a missing key gives the string "null", so missing text fields are logged
            // as "null" and not left out.
            val adPlatform = params[AdDataKey.AdPlatform].toString()
            // Impressions whose platform is "admob" are never logged here.
            if (adPlatform=="admob") return
            val bundle = Bundle()
            bundle.putString("ad_platform", adPlatform)
            bundle.putString("ad_source", params[AdDataKey.AdSource].toString())
            bundle.putString("ad_format", params[AdDataKey.AdFormat].toString())
            bundle.putString("ad_unit_name", params[AdDataKey.AdUnitName].toString())
            // A missing value, or one that is not a Double, throws here; the catch reports it and
            // no impression is logged.
            val v = params[AdDataKey.Value] as Double
            bundle.putDouble("value", v)
            bundle.putString("currency", params[AdDataKey.Currency].toString())
            bundle.putString("precision", params[AdDataKey.AdPrecision].toString())
            analytics?.logEvent("ad_impression", bundle)
        } catch (t: Throwable) { ErrorReporter.reportException(t, false) }
    }

    /**
     * Logs a sign_up event with method, uid and regtime.
     */
    override fun sendEventParams(params: Map<AdDataKey, Any?>) {
        try {
            val bundle = Bundle()
            bundle.putString("method", params[AdDataKey.UserMethod].toString())
            bundle.putString("uid", params[AdDataKey.UserId].toString())
            bundle.putString("regtime", params[AdDataKey.UserRegTime].toString())
            analytics?.logEvent("sign_up", bundle)
        } catch (t:Throwable) { ErrorReporter.reportException(t, false) }
    }

    /**
     * Logs a login event with method and uid only.
     */
    override fun sendDeviceParams(params: Map<AdDataKey, Any?>) {
        try {
            val bundle = Bundle()
            bundle.putString("method", params[AdDataKey.UserMethod].toString())
            bundle.putString("uid", params[AdDataKey.UserId].toString())
            analytics?.logEvent("login", bundle)
        } catch (t:Throwable) { ErrorReporter.reportException(t, false) }

    }

    override fun sendUserParams(params: Map<AdDataKey, Any?>) {

    }

    /**
     * The !! throws when initialize has not succeeded; the catch turns that into a reported
     * exception and a false result.
     */
    fun runWithAnalytics(fn: FirebaseAnalytics.()->Unit): Boolean {
        return try {
            fn(analytics!!)
            true
        } catch (t: Throwable) {
            ErrorReporter.reportException(t, false)
            false
        }
    }
}
