/*
 * Divides a minor-unit price by unit and prints two decimals, rounding half up.
 */
package app.core

import java.math.BigDecimal

object PriceFormat {
    fun formatPrice(price: Long, unit: Int = 1000000): String {
        return BigDecimal(price.toDouble() / unit).setScale(2, 4).toString()
    }
}
