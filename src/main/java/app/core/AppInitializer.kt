/*
 * Wires app startup around a StartupHandler. onActivityStart binds the activity to AppContext and
 * registers a handler that records pauses and forwards activity results. It then sends Crashlytics
 * the error reports and starts the ad SDKs, ending with an OnBecomeActive event. initialize later
 * sets up AppsFlyer IDs, an analytics user property, the push token and AppLovin. State is shared
 * through ApiEndpoints.instance (background flag, store IDs, appLovinReady) and
 * AppContext.activity, which several methods read with !!. Asynchronous outcomes such as
 * remote-config fetches and review requests go out on EventBus as 1 for success and 0 for failure.
 */
package app.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.appsflyer.AppsFlyerLib
import com.f.a.Foocats_InitOptions
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.ironsource.mediationsdk.IronSource
import com.safedk.android.utils.Logger
import io.github.aakira.napier.Napier

/**
 * The StartupHandler supplies flow-start sending, the status-name mapper given to ErrorReporter,
 * and the first-open time info used as an analytics user property.
 */
class AppInitializer(private val manager: StartupHandler) {
    fun getManager(): StartupHandler = manager

    /**
     * The callback runs once the token request completes, whether it succeeded or failed, and also
     * when the request cannot be made at all.
     */
    fun requestInstallationToken(callback: () -> Unit) {
        // The try only catches failures thrown while starting the request; a failed token task
        // still reaches the completion listener.
        try {
            FirebaseInstallations.getInstance().getToken(false)
                .addOnCompleteListener { task ->
                    logInstallationToken(task)
                    // Logging comes first, then the callback, whichever branch
                    // logInstallationToken took.
                    callback() } } catch (t: Throwable) {
            ErrorReporter.reportException(t)
            callback() } }

    fun getRemoteConfigString(k: String) = remoteConfigGetString(k)
    /**
     * Always false, because checkWhiteDevice in this class returns a constant.
     */
    fun isTrackingBlocked() = checkWhiteDevice()

    fun onResume(param: Any?) {
        val n = ApiEndpoints.instance
        // background is set true only by ActivityEventHandler.onPause, so sendFlowStart(true) fires
        // only on a resume that follows a pause and when DeviceInfo.hasAppVersion() holds.
        // Clearing it afterwards limits each pause to at most one such call.
        if (n.background.value && DeviceInfo.hasAppVersion()) {
            manager.sendFlowStart(true)
        }
        // The flag is cleared even when hasAppVersion() is false, so that pause never triggers a
        // later flow start.
        n.background.value = false
        // A new AppUpdater is created on every resume.
        AppUpdater().onResume()
        // IronSource is resumed only when the argument really is an Activity; any other value
        // skips this step.
        if (param is Activity) {
            IronSource.onResume(param)
        }
    }

    fun isRecordingScreen(): Boolean = AdConfig.isRecordingScreen()

    companion object {
        // Logged wrapper around Activity.startActivity; a null intent is ignored
        @JvmStatic
        fun startActivityCompat(a: Activity, i: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (i == null) {
                return
            }
            a.startActivity(i)
        }
        // The review task's own result is not inspected: when the launched flow completes, success
        // is always posted as 1 with ResTextKey.Success.
        private fun onReviewComplete(task: Task<*>) {
            EventBus.postAll(SdkEvent.RequestView.ordinal, 1, ResTextKey.Success.ordinal)
        }
        private fun logInstallationToken(task: Task<InstallationTokenResult>) {
            // A successful task with a null result falls through to the no-exception branch, as
            // does a failure without an exception.
            if (task.isSuccessful && (task.result != null)) {
                Napier.i { "Installation auth token received" }
            } else if (task.exception == null) {
                Napier.i { "Installation auth token not msg" }
            } else {
                Napier.i { "Installation auth token msg:" + task.exception!!.message }
            }
        }

        // Consent is set to true unconditionally. appLovinReady turns true only when the SDK's
        // initialization callback fires.
        private fun onAppLovinInitialized(configuration: AppLovinSdkConfiguration) {
            AppLovinPrivacySettings.setHasUserConsent(true, AppContext.activity)
            ApiEndpoints.instance.appLovinReady.value = true
        }
        // Second step of requestReview: a successful request launches the review flow on the
        // current activity.
        private fun launchReview(manager: ReviewManager, task: Task<*>) {
            if (task.isSuccessful) {
                val reviewInfo = task.result as ReviewInfo?
                val activity = AppContext.activity!!
                val flow = manager.launchReviewFlow(activity, reviewInfo as ReviewInfo)
                flow.addOnCompleteListener { task2 -> onReviewComplete(task2) }
            } else {
                // A failed request posts 0 with ResTextKey.Fail, after reporting the exception if
                // the task carries one.
                task.exception?.let { ErrorReporter.reportException(it) }
                EventBus.postAll(SdkEvent.RequestView.ordinal, 0, ResTextKey.Fail.ordinal)
            }
        }

        // Maps the task outcome onto the caller's event type: success sends (eventType, 1) and
        // anything else sends (eventType, 0).
        private fun reportFetchResult(eventType: Int, it: Task<*>) {
            if (it.isSuccessful) {
                EventBus.send(eventType, 1)
            } else {
                EventBus.send(eventType, 0)
            }
        }
    }

    fun requestReview() {
        try {
            val activity = AppContext.activity!!
            val manager = ReviewManagerFactory.create(activity)
            val task = manager.requestReviewFlow()
            // A request that fails asynchronously is handled in launchReview; only exceptions
            // thrown here reach the store-page fallback below.
            task.addOnCompleteListener { task2 -> launchReview(manager, task2) }
        } catch (t: Throwable) {
            // In-app review unavailable: open the store page instead
            val i = Intent("android.intent.action.VIEW")
            val activity = AppContext.activity!!
            i.data = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
            i.`package` = "com.android.vending"
            // FLAG_ACTIVITY_NEW_TASK starts the store page in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val activity1 = AppContext.activity!!
            startActivityCompat(activity1, i)

            // The fallback posts the same success values as a completed in-app review, so
            // listeners can't tell the two paths apart.
            EventBus.postAll(SdkEvent.RequestView.ordinal, 1, ResTextKey.Success.ordinal) } }

     fun onActivityStart(param: Any?) {
         val reporter = ErrorReporter
         // The cast throws if the argument isn't an Activity, before anything else is set up.
         AppContext.initialize(reporter, param as Activity)
         val bus = EventBus.getBus()
         val interceptor = ActivityEventHandler()
         // OnPause and OnActivityResult events reach ActivityEventHandler only after this
         // registration.
         bus.register(interceptor as HandlerProvider)
         val apiEndpoints = ApiEndpoints.instance
         apiEndpoints.service.refresh()
         val projectId = FirebaseApp.getInstance().options.projectId
         apiEndpoints.projectId.value = projectId
         val crashlytics = FirebaseCrashlytics.getInstance()
         val did = apiEndpoints.store.did
         // Crashlytics is given the same did that AnalyticsUserInit sets as the Analytics user ID.
         crashlytics.setUserId(did)
         run {
             val companion = FirebaseTracker.Companion
             val tracker = companion.instance
             tracker.initialize()
             val tracker2 = companion.instance
             val obj = AnalyticsUserInit as Function1<FirebaseAnalytics?, Unit?>
             tracker2.runWithAnalytics(obj as Function1<FirebaseAnalytics, Unit>)
         }
         // From here on, ErrorReporter exceptions become Crashlytics non-fatals and its messages
         // become Crashlytics log lines.
         reporter.setHandler(object: LogSink {

             override fun writeThrowable(t: Throwable) {
                 val instance = FirebaseCrashlytics.getInstance()
                 instance.recordException(t)
             }

             override fun writeMessage(msg: String) {
                 val instance = FirebaseCrashlytics.getInstance()
                 instance.log(msg)
             }
         })
         val textProvider = manager.statusNameMapper
         reporter.setTextProvider(textProvider)
         // Only when an advertising ID was cached on an earlier run is the reporter handed that
         // cached ID now. A fresh ID is set later by AdIdFetcher.
         val cached = MmkvStore.instance.getString(CacheKeys.adId)
         if (cached != null) {
             AppContext.setTokenFor(reporter, cached)
         }
         run {
             val util = ThreadUtil.instance
             // AdvertisingIdClient.getAdvertisingIdInfo blocks, so the fetch is handed to
             // executeAsync rather than run here.
             util.executeAsync(AdIdFetcher)
             // Remote flags are read through remoteConfigGetString, so they reflect whatever
             // config is currently active.
             AdConfig.applyRemoteFlags(::remoteConfigGetString)
             AdMobProvider.Companion.initialize()
             IronSourceAds.initSdk()
             MintegralAdapter.initSdk()
             // SessionEnder is posted to the main thread, so its preloads run after this method
             // returns.
             util.postToMain(SessionEnder)
         }
         // Sent last, so an init() made before onCreate runs only once the trackers and the error
         // sink above are set up.
         var token: Any? = null
         EventBus.send(SdkEvent.OnBecomeActive.ordinal, token, true)
         }


    /**
     * Second setup stage, called with init options; it ends by starting AppLovin, whose readiness
     * arrives later through onAppLovinInitialized.
     */
    fun initialize(data: Foocats_InitOptions) {
        AppsFlyerTracker.getInstance().init()
        AppsFlyerTracker.getInstance().runOnInstance(AppsFlyerInit)
        FirebaseTracker.Companion.instance.runWithAnalytics(fun(it: FirebaseAnalytics) {
            it.setUserProperty(decodeString(Config.encodedToken), manager.fopenTimeInfo.second)
            val appInstanceId = it.appInstanceId
            // faid is written only when the appInstanceId task succeeds; on failure it keeps its
            // previous value.
            appInstanceId.addOnSuccessListener {
                ApiEndpoints.instance.store.faid = appInstanceId.result
            }
        })
        val pushTokenManager = PushTokenManager.Companion.instance
        pushTokenManager.requestToken()
        // Called without the argument that onResume passes as true after a pause.
        manager.sendFlowStart()
        initAppLovin()
    }
    private fun initAppLovin() {
        val settings = AppLovinSdkSettings(AppContext.activity)
        val key = ApiEndpoints.instance.service.appKey
        val appLovinSdk = AppLovinSdk.getInstance(key, settings, AppContext.activity)
        // Settings, SDK key and mediation provider are applied to the instance before
        // initializeSdk starts it.
        appLovinSdk.mediationProvider = "max"
        AppLovinSdk.initializeSdk(AppContext.activity) { appLovinSdkConfiguration: AppLovinSdkConfiguration -> onAppLovinInitialized(appLovinSdkConfiguration)}
    }


    fun fetchRemoteConfig(eventType: Int) {
        try {
            // Fetches within 720 s (12 minutes) of the last one reuse cached values, and a fetch
            // gives up after 60 s.
            val settings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(720L)
                .setFetchTimeoutInSeconds(60L)
                .build()
            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(settings)
            val task = FirebaseRemoteConfig.getInstance().fetchAndActivate()
            val activity = AppContext.activity!!
            // Tying the listener to the activity means it is removed if that activity stops, so no
            // result event is sent in that case.
            task.addOnCompleteListener(activity) { result -> reportFetchResult(eventType, result) }
        } catch (t: Throwable) {
            ErrorReporter.reportException(t)
            // A synchronous failure still answers the caller's event type with 0, matching a
            // failed fetch.
            EventBus.send(eventType, 0)
        }
    }
    class ActivityEventHandler : HandlerProvider {
        /**
         * The list is rebuilt on each access, pairing each SdkEvent ordinal with its handler
         * method.
         */
        override val interceptors: List<EventHandler<*, *>> get() {
            val interceptors = listOf<EventHandler<*,*>>(
                    TypedEventHandler(SdkEvent.OnActivityResult.ordinal, this::onActivityResult),
                    TypedEventHandler(SdkEvent.OnPause.ordinal, this::onPause)
            )
            return interceptors
        }

        private fun onActivityResult(eventType: Int, result: OnActivityResultData, handler: EventHandlerContext) {
            FacebookLogin.Companion.handleActivityResult(result)
        }
        private fun onPause(event: Int, activity: Activity, context: EventHandlerContext) {
            IronSource.onPause(activity)
            // Sets the flag that onResume checks before sending a flow start.
            ApiEndpoints.instance.background.value = true
        }

    }

    fun registerConversionListener(event: Int) {
        AppsFlyerTracker.getInstance().registerConversionListener(event)
    }
    /**
     * A function object, so it can be passed to runWithAnalytics once the analytics instance is
     * available.
     */
    object AnalyticsUserInit : (FirebaseAnalytics) -> Unit {
        override fun invoke(p1: FirebaseAnalytics): Unit {
            setAnalyticsUser(p1);
        }
        fun setAnalyticsUser(it: FirebaseAnalytics) {
            it.setUserId(ApiEndpoints.instance.store.did)
        }
    }

    object AppsFlyerInit : (AppsFlyerLib) -> Unit {
        override fun invoke(p1: AppsFlyerLib): Unit {
            val store = ApiEndpoints.instance.store
            val activity = AppContext.activity!!
            // Stores the AppsFlyer UID; needs AppContext.activity to be set.
            store.afid = p1.getAppsFlyerUID(activity)
        }
    }

    fun remoteConfigGetString(k: String): String {
        val config = FirebaseRemoteConfig.getInstance()
        val str = config.getString(k)
        return str
    }

    /**
     * Runs on the background thread given to executeAsync in onActivityStart.
     */
    object AdIdFetcher : () -> Unit {
        override fun invoke(): Unit {
            fetchAdvertisingId()
        }
        fun fetchAdvertisingId() {
            var id: String?
            try {
                val activity = AppContext.activity!!
                val info = AdvertisingIdClient.getAdvertisingIdInfo(activity)
                id = info.id
                // A null ID stores nothing, so the cache keeps any ID from an earlier run.
                if (id != null) {
                    ApiEndpoints.instance.store.adid = id
                    val reporter = ErrorReporter
                    AppContext.setTokenFor(reporter, id)
                    val store = MmkvStore.instance
                    // Cached so the next onActivityStart can hand this ID to ErrorReporter before
                    // a fresh fetch finishes.
                    store.putString(CacheKeys.adId, id)
                }
            } catch (t: Throwable) {
                // Any failure, including a null AppContext.activity, is reported and leaves the
                // store and cache unchanged.
                ErrorReporter.reportException(t) } } }
    object SessionEnder : () -> Unit {
        override fun invoke(): Unit {
            endSessions()
        }
        /**
         * Each scheduler is preloaded only if its provider returns one; a null scheduler is
         * skipped.
         */
        fun endSessions() {
            val schedulerMax = MaxRewardedProvider.Companion.retryScheduler()
            if (schedulerMax != null) {
                schedulerMax.preloadAll()
            }
            val schedulerAlp = AppLovinInterstitialAdapter.retryScheduler()
            if (schedulerAlp != null) {
                schedulerAlp.preloadAll()
            }
        }
    }


    fun runWithConsent(fn: () -> Unit) {
        // When isRecordingScreen() is false, fn runs at once. Otherwise it runs only when the bus invokes
        // the handler passed to AppSetup.checkWhiteDevice.
        if (!isRecordingScreen()) {
            fn()
            return
        }
        val bus = EventBus.getBus()
        val it = fn

        // Registering returns the handler object that checkWhiteDevice receives below.
        val handler = bus.register { _: Int, _: Any?, _: EventContext ->
            it()
        }
        AppSetup.checkWhiteDevice(handler)
    }

    /**
     * Constant false, so isTrackingBlocked never reports a blocked device.
     */
    fun checkWhiteDevice(): Boolean {
        return false
    }

}
