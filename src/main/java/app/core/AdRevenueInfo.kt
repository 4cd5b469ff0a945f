/*
 * Holds one ad revenue record. networkKey adds the placement only for the "flow" network, so flow
 * with p1 gives "flow_p1", while any other network gives the network alone.
 */
package app.core

class AdRevenueInfo(
    val network: String,
    // flow的placementId
    val placement: String,
    // 价格
    val revenue: Double? = null,
    // 精度
    val precision: String? = null,
    // 货币代码
    val currency: String = "USD"
) {

    /**
     * 返回 广告 的 网络key
     */
    val networkKey get() = when (network) {
        "flow" -> "${network}_${placement}"
        else -> network
    }

    override fun toString(): String {
        return "network-${network},placement-${placement},revenue-${revenue},precision-${precision},currencyCode-${currency}"
    }
}
