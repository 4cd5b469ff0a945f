/*
 * Keeps one banner per key, built from options and shown through one MaxBannerAds manager. Init
 * creates banners for new keys and rebuilds those whose options differ; show attaches the listed
 * banners and removes the rest, using each banner's initialized flag with compareAndSet so that
 * repeated events change nothing.
 */
package app.core

import com.f.a.Foocats_BannerOptions

@Suppress("UNCHECKED_CAST")
class BannerEventHandler : HandlerProvider {
    private val bannerManager = MaxBannerAds()
    private val banners =mutableMapOf<String, BannerAdPlatform>()

    companion object {
        private val logger = Logger(BannerEventHandler::class)
    }

    /**
     * Both handlers run only after the SdkEvent.Init event. A new list is built on each read.
     */
    override val interceptors: List<EventHandler<*, *>>
    get() = listOf(SimpleEventHandler(SdkEvent.AdBannerInit.ordinal, ::onInit).requireEvents(SdkEvent.Init.ordinal),
        SimpleEventHandler(SdkEvent.AdBannerShow.ordinal, ::onShow).requireEvents(SdkEvent.Init.ordinal))

    /**
     * Returns at once while AppContext.isReady is true. Example: with keys {a}, where a is
     * detached and b is attached, this attaches a and removes b; listed keys that have no banner
     * are ignored.
     */
    private fun onShow(event: Int, pnames: List<String>, context: EventContext) {
        if (AppContext.isReady.value) {
            return
        }
        val keys=pnames.toSet()
        banners.entries.forEach {
            val init=it.value.initialized
            if (keys.contains(it.key)) {
                if (init.compareAndSet(false, true)) {
                    bannerManager.attachBanner(it.value)
                }
            } else if (init.compareAndSet(true, false)) {
                //remove
                bannerManager.removeBanner(it.value)
            }
        }
    }

    /**
     * When two options share a pname, the later one wins. Banners whose options compare equal, or
     * whose keys are absent from data, stay as they are.
     */
    private fun onInit(event: Int, data: List<Foocats_BannerOptions>, context: EventContext) {
        val mm = mutableMapOf<String, Foocats_BannerOptions>()
        data.forEach {
            mm[it.pname]=it
        }
        mm.entries.forEach { en ->
            val ban = banners[en.key]
            if (ban == null) {
                addBanner(en.key, en.value)
            } else if(ban.options.eq(en.value).not()) {
                bannerManager.hideBanner(ban)
                addBanner(en.key, en.value)
            }
        }
    }

    /**
     * Shows the banner before storing it, which replaces any banner already under key. The context
     * string joins five fields with ^, and a missing region gives an empty field.
     */
    private fun addBanner(key: String, options: Foocats_BannerOptions) {
        val banner = BannerAdPlatform(options,bannerManager.getNetworkName())
        val context = mutableListOf<String>()
        ApiEndpoints.store.did.let { context.add(it) }
        context.add(ApiEndpoints.store.dn)
        context.add(ApiEndpoints.store.osv)
        context.add(ApiEndpoints.tracker.region ?: "")
        context.add(CryptoUtils.isDebuggable().toString())
        bannerManager.showBanner(banner, context.joinToString("^"))
        banners[key] = banner
    }
}
