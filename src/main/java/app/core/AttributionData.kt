/*
 * Holds attribution fields from a conversion result, with read-only accessors and a channel code
 * derived from mediaSource.
 */
package app.core

data class AttributionData(val success:Boolean, var mediaSource:String = "", var campaign:String = "", var afSub1:String = "", var afSub2:String = "") {
    /**
     * invite maps to 1, share to 2, and anything else, including empty, to 0.
     */
    val channelType:Int
    get()=if (mediaSource == "invite") 1 else if (mediaSource == "share") 2 else 0
    val successValue get() = success
    val mediaSourceValue get() = mediaSource
    val channelName get() = mediaSource
    val campaignValue get() = campaign
    val afSub1Value get() = afSub1

    override fun toString(): String {
        return "$afSub2,$campaign,$afSub1,$mediaSource"
    }
}
