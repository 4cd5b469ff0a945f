package app.core

import com.f.a.Foocats_DataCharge
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

object ApiEndpoints {
    val instance: ApiEndpoints get() = this
    /**
     * Captured once, when ApiEndpoints is first initialized.
     */
    val startTime: Long = CryptoUtils.getCurrentTimeMillis()
    /**
     * Built on first access; lazy synchronizes by default, so concurrent callers get one instance.
     */
    val store: DeviceInfo by lazy { AppSetup.initDevice() }
    val service: AppConfig by lazy { AppSetup.buildConfig() }
    val cache: LogReporter by lazy { LogReporter() }
    val ready: AtomicBoolean = atomic(false)
    val background: AtomicBoolean = atomic(false)
    val projectId: AtomicRef<String?> = atomic(null)
    val useRegion: AtomicBoolean = atomic(false)
    val appLovinReady: AtomicBoolean = atomic(false)
    val attribution: AtomicRef<AttributionData?> = atomic(null)
    val host: AtomicRef<String> = atomic(AppSetup.getApiHost())           // Service base host
    val skipThirdAdRevenue: AtomicBoolean = atomic(false)
    val adGuardSkip: AtomicBoolean = atomic(false)
    val adGuardWebViewUrl: AtomicRef<String?> = atomic(null)
    val reportCallback: AtomicRef<((Int, String, Foocats_DataCharge?) -> Unit)?> = atomic(null)

    val tracker: AuthStateStore = AuthStateStore()
    
    // Supplies the current retryCount value
    private val retryCountProvider: AtomicRef<() -> Int> = atomic { 0 }
    
    /**
     * The provider is read on every access, so the value is live; it is 0 until a provider is set.
     */
    val retryCount: Int get() = retryCountProvider.value()
    
    /**
     * Sets the provider for retryCount and reports the ChargeCan event,
     * with the value 1 when the provider returns 1.
     */
    fun setRetryCountProvider(fn: () -> Int) {
        retryCountProvider.value = fn
        // The new provider is called once at once: ChargeCan is sent with 1 only for exactly 1,
        // otherwise without a value.
        val currentRetry = fn()
        if (currentRetry == 1) {
            EventHub.send(SdkEvent.ChargeCan.ordinal, 1)
        } else {
            EventHub.sendIds(SdkEvent.ChargeCan.ordinal)
        }
    }
    
    // Plain URL on the base host
    fun buildUrl(path: String): String {
        return "https://${host.value}${path}"
    }
    
    // Region-specific URL builder; falls back to the plain URL for a null or empty region
    fun buildUrlForRegion(region: String?, path: String): String {
        // An empty region is treated like null, so the URL never starts with "-".
        return if (region.isNullOrEmpty()) {
            "https://${host.value}${path}"
        } else {
            "https://${region}-${host.value}${path}"
        }
    }
    
    // Order-specific URL builder — takes the region prefix from the order number
    fun buildUrlForOrder(orderSn: String, path: String): String {
        return try {
            // First 2 characters of the order number are the region prefix
            val orderPrefix = orderSn.substring(0, 2)
            "https://${orderPrefix}-${host.value}${path}"
        } catch (e: Throwable) {
            // Fallback to the plain URL
            buildUrl(path)
        }
    }
    
    /**
     * Builds a regional URL using AuthStateStore displayName.
     * Format: https://[displayName]-[host]path
     * Falls back to the plain URL when no displayName is set.
     */
    fun buildRegionalUrl(path: String): String {
        val displayName = tracker.displayName
        return if (displayName != null) {
            "https://${displayName}-${host.value}${path}"
        } else {
            buildUrl(path)
        }
    }
}
