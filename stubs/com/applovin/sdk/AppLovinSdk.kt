// Stand-in for the AppLovin SDK core (com.applovin.sdk), written for this project from the calls its
// code makes; not the vendor's code. Initialization finishes after a post to the main looper.
package com.applovin.sdk

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import kotlin.math.roundToInt

class AppLovinSdkSettings(context: Context?)

class AppLovinSdkConfiguration internal constructor()

class AppLovinSdk private constructor() {
    var mediationProvider: String? = null

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    companion object {
        @Volatile
        internal var fill = true

        private val instance = AppLovinSdk()

        /** Test hook: false makes every following MAX ad load fail with "no fill". */
        @JvmStatic
        fun setTestFill(fill: Boolean) {
            this.fill = fill
        }

        @Volatile
        internal var reward = true

        @Volatile
        internal var display = true

        @Volatile
        internal var loadDelayMs = 0L

        @Volatile
        internal var click = false

        /** Test hook: false makes every following rewarded show close without the reward. */
        @JvmStatic
        fun setTestReward(reward: Boolean) {
            this.reward = reward
        }

        /** Test hook: false makes every following full-screen show fail to display. */
        @JvmStatic
        fun setTestDisplay(display: Boolean) {
            this.display = display
        }

        /** Test hook: true makes every following full-screen show report a click while displayed. */
        @JvmStatic
        fun setTestClick(click: Boolean) {
            this.click = click
        }

        /** Test hook: every following MAX ad load answers this many milliseconds late (0: at once). */
        @JvmStatic
        fun setTestLoadDelay(ms: Long) {
            loadDelayMs = ms
        }

        @JvmStatic
        fun getInstance(sdkKey: String?, settings: AppLovinSdkSettings, context: Context?): AppLovinSdk = instance

        @JvmStatic
        fun initializeSdk(context: Context?, listener: SdkInitializationListener?) {
            Handler(Looper.getMainLooper()).post { listener?.onSdkInitialized(AppLovinSdkConfiguration()) }
        }
    }
}

object AppLovinPrivacySettings {
    /** Consent decides whether ads may be personalized; the stand-in's ads never are. */
    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean, context: Context?) = Unit
}

object AppLovinSdkUtils {
    /** A tablet is a device whose smallest width is 600dp or more. */
    @JvmStatic
    fun isTablet(context: Context?): Boolean {
        val config = context?.resources?.configuration ?: return false
        return config.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED && config.smallestScreenWidthDp >= 600
    }

    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Int {
        val density = context?.resources?.displayMetrics?.density ?: 1f
        return (dp * density).roundToInt()
    }
}
