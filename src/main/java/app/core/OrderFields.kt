/*
 * Splits a raw string on '^' into four positional fields.
 */
package app.core

class OrderFields(raw: String?) {
    val first: String?
    val second: String?
    val third: String?
    val fourth: String?

    init {
        // Null raw gives all nulls, and parts beyond four are ignored.
        val parts: List<String> = raw?.split('^') ?: emptyList()
        this.first = if (parts.size > 0) parts[0] else null
        this.second = if (parts.size > 1) parts[1] else null
        this.third = if (parts.size > 2) parts[2] else null
        this.fourth = if (parts.size > 3) parts[3] else null
    }
}
