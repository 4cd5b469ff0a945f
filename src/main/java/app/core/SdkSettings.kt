/*
 * Holds two process-wide cached values, volatile so threads see writes.
 */
package app.core

object SdkSettings {

    @Volatile
    var cachedValue: String = ""
    @Volatile
    var cachedFlag: Boolean? = null


}
