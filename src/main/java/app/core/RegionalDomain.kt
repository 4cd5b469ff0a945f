/*
 * Builds https URLs for a named domain. It can add a region prefix, which is persisted in
 * MmkvStore under a key derived from the name.
 */
package app.core

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

open class RegionalDomain(
    private val name: String,
    private val domain: AtomicRef<String>,
    private val regionDefault: String?
) : RegionPathProvider {
    //优先使用本地保存的区域重定向,为空时使用默认区域
    private val regionRedirect: AtomicRef<String?> by lazy {
        // A stored region that is null or empty falls back to regionDefault, which may itself be
        // null.
        atomic(
            MmkvStore.getInstance().getString("region_redirect_$name")
                .takeUnless { it.isNullOrEmpty() } ?: regionDefault)
    }

    override fun resolvePath(path: String): String {
        val value = regionRedirect.value
        return if (value.isNullOrEmpty()) {
            "https://${domain.value}$path"
        } else {
            "https://${value}-${domain.value}$path"
        }
    }

    override fun setRegion(region: String) {
        regionRedirect.value = region
        // The region is persisted so later instances with the same name load it.
        MmkvStore.getInstance().putString("region_redirect_$name", region)
    }
}
