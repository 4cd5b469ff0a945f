/*
 * Holds the app's identifiers and SDK keys. In init it unpacks appParam1 into a currency code,
 * symbol and name, a list of login types, a country code and an enabled flag, and uses a default
 * for each part that is missing or empty. The login types live in one atomic reference, which
 * guestList, loginTypes and setLoginTypes all read or swap. validate, also reached through
 * refresh, throws when appId or signKey is blank.
 */
package app.core

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class AppConfig(
    val appId: String,
    val signKey: String,
    appParam1: String,
    val afDevKey: String,
    val applovinSdkKey: String,
    val afAppleId: String,
    val adRewardUnionId: String = "",
    val adInterUnionId: String = "",
    val adBannerUnionId: String = "",
    val adAppOpenUnionId: String = "",
    val autoStart: Boolean,
) {
    val currencyCode: String
    val currencySymbol: String
    val currencyName: String
    /**
     * Backs guestList, and each set replaces the whole list reference in one step.
     */
    private val guestListRef: AtomicRef<List<String>>
    var guestList: List<String>
        get() = guestListRef.value
        set(value) {
            guestListRef.value = value
        }
    val countryCode: String
    val enabled: Boolean
    val appKey: String get() = applovinSdkKey
    fun loginTypes(): List<String> = guestList
    fun setLoginTypes(value: List<String>) { guestList = value }
    fun refresh() = validate()
    fun validate() {
        if (appId.isBlank() || signKey.isBlank()) {
            throw Exception("sdk appConfig invalid")
        }
    }
    /**
     * Example: "EUR,E,Euro^guest,device^de^0" gives code EUR, symbol E, name Euro, login types
     * [guest], country de and enabled false. An empty appParam1 keeps USD, $, an empty name,
     * [guest], us and true.
     */
    init {
        var currencyCode = "USD"
        var currencySymbol = "\$"
        var currencyName = ""
        // appParam1: "<code>,<symbol>,<name>^<login types>^<country>^<enabled flag>"
        val params = appParam1.split('^')
        if (params.isNotEmpty() && params[0].isNotEmpty()) {
            val currencyParts = params[0].split(',')
            if (currencyParts.isNotEmpty()) {
                val ccode = currencyParts[0].trim()
                if (ccode.isNotEmpty()) {
                    currencyCode = ccode
                }
            }
            if (currencyParts.size >= 2) {
                val csym = currencyParts[1].trim()
                if (csym.isNotEmpty()) {
                    currencySymbol = csym
                }
            }
            if (currencyParts.size >= 3) {
                val cname = currencyParts[2].trim()
                if (cname.isNotEmpty()) {
                    currencyName = cname
                }
            }
        }
        this@AppConfig.currencyCode = currencyCode
        this@AppConfig.currencySymbol = currencySymbol
        this@AppConfig.currencyName = currencyName
        // Falls back to [guest] when the second part is absent or none of its entries survive
        // parseLoginTypes.
        var guestType: List<String> = listOf("guest")
        if (params.size >= 2) {
            val loginTypes = parseLoginTypes(params[1])
            if (loginTypes.isNotEmpty()) {
                guestType = loginTypes
            }
        }
        guestListRef = atomic(guestType)
        var country = "us"
        // The empty check runs before trimming, so a part made only of spaces yields an empty
        // country code.
        if (params.size >= 3 && params[2].isNotEmpty()) {
            country = params[2].trim()
        }
        this@AppConfig.countryCode = country
        var enabled = true
        if (params.size >= 4 && params[3].isNotEmpty()) {
            // The flag is compared untrimmed, so only exactly "0" disables it and " 0" leaves it
            // true.
            enabled = "0" != params[3]
        }
        this@AppConfig.enabled = enabled
    }
    companion object {
        fun validate(raw: String): List<String> = parseLoginTypes(raw)

        /**
         * "device" is an alias for "guest". Duplicates collapse in first-seen order, and types
         * that ProviderType.parse does not find are dropped.
         */
        fun parseLoginTypes(raw: String): List<String> {
            // An empty input gives an empty list, which init treats as a cue to keep the guest
            // default.
            if (raw.isEmpty()) {
                return emptyList()
            }
            val result = LinkedHashSet<String>()
            for (piece in raw.split(',')) {
                val value = piece.trim()
                if (value.isEmpty()) continue
                if (value == "guest" || value == "device") {
                    result.add("guest")
                    continue
                }
                if (ProviderType.parse(value) != null) {
                    result.add(value)
                }
            }
            return result.toList()
        }
    }

}
