/*
 * Fixed message that getAppSignature logs when reading package signatures fails.
 */
package app.core

internal object GetPackageErrorLog : (() -> String) {
    override fun invoke() = "getPackage error"
}
