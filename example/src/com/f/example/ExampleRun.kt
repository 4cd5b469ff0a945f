// Starts the example host app under Robolectric beside the backend stand-in; the Activity prints
// what init answers (README: "Run the example"). Not a test: surefire runs it only when named
// with -Dtest.
package com.f.example

import app.core.SdkHarness
import com.f.Foocats_SDK
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.SdkBackend

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // What the example's Firebase Remote Config stand-in serves.
        FirebaseRemoteConfig.getInstance().setValues(mapOf("js_content" to """{"level":"easy","coins":"100"}"""))
        SdkHarness.init()
        val ab = SdkHarness.answer<Map<String, String>?> { Foocats_SDK.abtestConfig(it) }
        println("abtestConfig answered: $ab")
        SdkHarness.await { SdkBackend.callsTo("/flowsdk/start").firstOrNull() }
        println("backend stand-in received: " + SdkBackend.calls.joinToString { "${it.method} https://${it.host}${it.path}" })
    }
}
