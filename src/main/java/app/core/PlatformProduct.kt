package app.core

/**
 * Money and num are kept as strings; platformData is untyped, so readers must cast it.
 */
data class PlatformProduct(
    val id: String, // 产品ID
    val name: String, // 产品名称
    val money: String, // 付款金额
    val num: String,
    val currency: String, // 币种
    val platformData: Any // 存放各方渠道的原始数据
)
