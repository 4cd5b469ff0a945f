// Stand-in for ironSource impression data (com.ironsource.mediationsdk.impressionData), written for
// this project from the calls its code makes; not the vendor's code.
package com.ironsource.mediationsdk.impressionData

/** One paid impression: the ad unit ("rewarded_video", "interstitial"), where it showed, its revenue. */
class ImpressionData(
    val adUnit: String?,
    val placement: String,
    val revenue: Double?,
    val precision: String?,
    val instanceId: String,
) {
    override fun toString(): String =
        "ImpressionData(adUnit=$adUnit, placement=$placement, revenue=$revenue, precision=$precision, instanceId=$instanceId)"
}

interface ImpressionDataListener {
    fun onImpressionSuccess(impressionData: ImpressionData?)
}
