// Stand-in for the Mobile Ads initialization types (com.google.android.gms.ads.initialization),
// written for this project from the calls its code makes; not the vendor's code.
package com.google.android.gms.ads.initialization

/** Per-adapter state when initialization finished; the stand-in has no adapters. */
class InitializationStatus(val adapterStatusMap: Map<String, Any>)

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
