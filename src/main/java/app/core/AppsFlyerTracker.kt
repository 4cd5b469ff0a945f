/*
 * Forwards attribution and ad analytics to the AppsFlyer SDK through one shared instance. init
 * must run first: it sets the optional preinstall attribution and then initializes and starts the
 * SDK. Each send method maps a ParamMap onto one fixed AppsFlyer event name. Every SDK call is
 * wrapped so that any Throwable goes to ErrorReporter instead of propagating. The conversion
 * listener publishes its result on EventBus under a caller-chosen event id.
 */
package app.core

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib

class AppsFlyerTracker : AnalyticsParamsSink {
    companion object {
        private val logger = Logger(AppsFlyerTracker::class)

        private val instance: AppsFlyerTracker = AppsFlyerTracker()
        fun getInstance(): AppsFlyerTracker = instance
    }

    fun init() {
        try {
            val appsflyer = AppsFlyerLib.getInstance()
            val config = AdConfig
            // A non-empty chuanyinStore enables out-of-store and preinstall attribution. These
            // calls come before init and start, so they are set before the SDK starts.
            if (config.chuanyinStore.isNotEmpty()) {
                appsflyer.setOutOfStore("chuanyin")
                appsflyer.setPreinstallAttribution(
                    "shalltry_int",
                    config.chuanyinStore,
                    "store"
                )
            }
            // A null activity throws here; the catch reports it, and the SDK is then neither
            // initialized nor started.
            appsflyer.init(ApiEndpoints.getInstance().appsFlyerDevKey,null, AppContext.activity!!)
            appsflyer.start(AppContext.activity!!)
        }catch(e:Throwable){
            ErrorReporter.reportException(e)
        }
    }

    /**
     * Returns null on success or the caught Throwable, which has already been reported, so callers
     * can branch on the result without their own try.
     */
    fun runOnInstance(fn:(AppsFlyerLib)->Unit):Throwable?{
        var failed:Throwable? = null
        try {
            val appsflyer = AppsFlyerLib.getInstance()
            fn.invoke(appsflyer)
        }catch(e:Throwable){
            failed = e
            ErrorReporter.reportException(e)
        }
        return failed
    }

    // session is for ad data
    override fun sendSessionParams(map: ParamMap) {
        try {
            // The cast throws if the value is missing or is not a Double; for example, an Int 1
            // fails. The catch then reports it and no af_ad_view is logged.
            val revenue = map[AdDataKey.Value] as Double
            AppsFlyerLib.getInstance().logEvent(
                AppContext.activity, "af_ad_view", mapOf(
                "af_currency" to (map[AdDataKey.Currency]),
                "af_revenue" to revenue,
                "placement" to (map[AdDataKey.AdPlacement]),
                "af_adrev_ad_type" to (map[AdDataKey.AdFormat]),
                )
            )
        }catch(e:Throwable){
            ErrorReporter.reportException(e)
        }
    }

    /**
     * Only the ad format is sent with the click; other entries in the map are ignored.
     */
    override fun sendUserParams(map: ParamMap) {
        try {
            AppsFlyerLib.getInstance().logEvent(AppContext.activity, "af_ad_click", mapOf(
                "af_adrev_ad_type" to (map[AdDataKey.AdFormat]),
            ))
        }catch(e:Throwable){
            ErrorReporter.reportException(e)
        }
    }

    /**
     * Registration and login (below) send the same two fields and differ only in the event name.
     */
    override fun sendEventParams(map: ParamMap) {
        try {
            AppsFlyerLib.getInstance().logEvent(AppContext.activity, "af_complete_registration", mapOf(
                "af_param_1" to (map[AdDataKey.UserMethod]),
                "af_customer_user_id" to (map[AdDataKey.UserId]),
            ))
        }catch(e:Throwable){
            ErrorReporter.reportException(e)
        }
    }

    override fun sendDeviceParams(map: ParamMap) {
        try {
            AppsFlyerLib.getInstance().logEvent(AppContext.activity, "af_login", mapOf(
                "af_param_1" to (map[AdDataKey.UserMethod]),
                "af_customer_user_id" to (map[AdDataKey.UserId]),
            ))
        }catch(e:Throwable){
            ErrorReporter.reportException(e)
        }
    }

    /**
     * Each outcome sends on event: success sends a copy of the conversion map, while conversion
     * failure or a registration exception sends null. Attribution callbacks only log and send
     * nothing.
     */
    fun registerConversionListener(event: Int) {
        try {
            AppsFlyerLib.getInstance().registerConversionListener(AppContext.activity!!,object :
                AppsFlyerConversionListener {
                override fun onAppOpenAttribution(map: MutableMap<String, String>?) {
                    logger.logDebug(tag = "onAppOpenAttribution"){"onAppOpenAttribution map:$map"}
                }

                override fun onAttributionFailure(msg: String?) {
                    logger.logDebug(tag = "onAttributionFailure"){"onAttributionFailure msg:$msg"}
                }

                override fun onConversionDataFail(msg: String?) {
                    // A null message is reported as an empty string.
                    ErrorReporter.reportException(SdkException("onConversionDataFail", msg ?: ""))
                    EventBus.send(event, null)
                }

                override fun onConversionDataSuccess(map: MutableMap<String, Any>?) {
                    logger.logDebug(tag = "onConversionDataSuccess"){"setAfConversionListen success map:$map"}
                    EventBus.send(event,map?.toMap())
                }
            })
        }catch(e:Throwable){
            ErrorReporter.reportException(e)
            EventBus.send(event, null)
        }
    }
}
