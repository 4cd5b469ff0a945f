// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), written for this project
// from the calls its code makes; not the vendor's code. The registration token is made once per
// process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val registrationToken = "fcm:" + UUID.randomUUID().toString().replace("-", "")

    val token: Task<String>
        get() = Tasks.onMain { registrationToken }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
