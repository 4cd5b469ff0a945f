// Stand-in for ironSource errors (com.ironsource.mediationsdk.logger), written for this project from
// the calls its code makes; not the vendor's code.
package com.ironsource.mediationsdk.logger

class IronSourceError internal constructor(private val errorCode: Int, private val errorMessage: String?) {
    override fun toString(): String = "errorCode:$errorCode, errorMessage:$errorMessage"
}
