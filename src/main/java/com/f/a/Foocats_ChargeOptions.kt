/*
 * Names the product to charge, plus optional extra data that defaults to null.
 */
package com.f.a

data class Foocats_ChargeOptions(val productId: String, val ext: String?) {
    constructor(productId: String) : this(productId, null)
}
