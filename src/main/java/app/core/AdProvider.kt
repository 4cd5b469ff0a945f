/*
 * Contract that an ad source implements to load and show an AdLoadable's ad.
 */
package app.core

interface AdProvider {
    fun showAd(vad: AdLoadable): Unit
    fun loadAd(vad: AdLoadable)
    val name: String
    val isEnabled: Boolean
    fun isCachedOnly() = false
    fun onAdBound(vad: AdLoadable, failure: ShowFailure) {}
}
