/*
 * Declares native encode, decode and device-id functions and loads their library through ReLinker.
 * init has to succeed before any external function is called, and a load failure is only logged,
 * not rethrown.
 */
package com.f

import app.core.AppContext
import app.core.Config
import com.getkeepsafe.relinker.ReLinker
import io.github.aakira.napier.Napier
import kotlin.jvm.JvmStatic

object Foocats_Native {
    external fun encode(s: String): String
    external fun decode(s: String): String
    external fun setDeviceId(did: String)

    @JvmStatic
    fun init() {
        try {
            ReLinker.loadLibrary(AppContext.activity, Config.sdkName)
        } catch (e: Throwable) {
            Napier.e(e, Foocats_Native::class.simpleName) { "loadLibrary fail" }
        }
    }
}
