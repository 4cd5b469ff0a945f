/*
 * Wraps strings and byte arrays as CipherSource through ByteArrayContent, and formats a Double as
 * a plain decimal string.
 */
package app.core

import java.math.BigDecimal

fun String.toByteString(): CipherSource {
    return encodeToByteArray().toByteString()
}


fun ByteArray.toByteString(): CipherSource {
    return ByteArrayContent(this)
}

fun ByteArray.toByteString(size: Int): CipherSource {
    return ByteArrayContent(this,size)
}
/**
 *
 * @param digits 小数点位数
 * @return 保留小数点位数的字符串
 *
 */
fun Double.formatDecimal(digits:Int):String{
    // BigDecimal(this) keeps the exact binary value before half-up rounding; for example, 1.5 with
    // digits 0 gives "2".
    return BigDecimal(this).run {
        setScale(digits,BigDecimal.ROUND_HALF_UP)
    }.toPlainString()
}
