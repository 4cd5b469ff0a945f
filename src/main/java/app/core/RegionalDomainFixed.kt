/*
 * Builds the same region-prefixed https URLs as RegionalDomain. Here the region is held only in
 * memory, starting from regionDefault.
 */
package app.core

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

open class RegionalDomainFixed(
    private val domain: AtomicRef<String>,
    regionDefault: String?
) : RegionPathProvider {

    private val region=atomic(regionDefault)

    override fun setRegion(region: String) {
        this.region.value=region
    }

    override fun resolvePath(path: String): String {
        val value = region.value
        // A null or empty region yields the bare domain without a prefix.
        return if (value.isNullOrEmpty()) {
            "https://${domain.value}$path"
        } else {
            "https://${value}-${domain.value}$path"
        }
    }
}
