// Stand-in for Google Play services' ApiException (com.google.android.gms.common.api), written for
// this project from the calls its code makes; not the vendor's code.
package com.google.android.gms.common.api

/** A failed Play services call, with its status code. */
class ApiException(val statusCode: Int, message: String? = null) :
    Exception("$statusCode: ${message ?: ""}")
