/*
 * Declares a region setter and a path-to-string resolver for implementers to provide.
 */
package app.core

interface RegionPathProvider {
    fun setRegion(region: String)
    fun resolvePath(path: String) : String
}
