// The example host app: a game's Activity, forwarding its lifecycle to the SDK and calling init.
package com.f.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.f.Foocats_SDK
import com.f.Foocats_SDKAndroid
import com.f.a.Foocats_DataInit

/**
 * Once the SDK has been told of this activity, it is asked to init with the app version.
 */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Foocats_SDKAndroid.onCreate(this)
        // initAnswer stays null until this callback runs; then it holds the same (ret, msg, data)
        // that gets printed.
        Foocats_SDK.init(APP_VERSION) { ret, msg, data ->
            initAnswer = Triple(ret, msg, data)
            println("init answered: ret=$ret msg=$msg data=$data")
        }
    }

    override fun onResume() {
        super.onResume()
        Foocats_SDKAndroid.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        Foocats_SDKAndroid.onPause(this)
    }

    override fun onStop() {
        super.onStop()
        // Unlike onResume and onPause, the SDK's onStop takes no activity.
        Foocats_SDKAndroid.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding results lets the SDK's own activity flows, such as the Facebook share
        // dialog's callback manager, get their answers.
        Foocats_SDKAndroid.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * initAnswer is volatile, so a value written by the init callback is visible to reads on other
     * threads.
     */
    companion object {
        const val APP_VERSION = "1.0.0"

        /** init's answer (ret, msg, data), once it came. */
        @Volatile
        var initAnswer: Triple<Int, String, Foocats_DataInit?>? = null
    }
}
