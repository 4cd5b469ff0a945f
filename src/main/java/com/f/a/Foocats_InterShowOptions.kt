/*
 * Holds one show option, skipLoading, which is false unless set.
 */
package com.f.a

data class Foocats_InterShowOptions(
    val skipLoading: Boolean = false,
)
