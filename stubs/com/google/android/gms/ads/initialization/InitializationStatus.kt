// Stand-in for the Mobile Ads initialization types (com.google.android.gms.ads.initialization),
// written for this project from the calls its code makes; not the vendor's code.
package com.google.android.gms.ads.initialization

/** The state when initialization finished; the stand-in has no adapters to report on. */
class InitializationStatus internal constructor()

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
