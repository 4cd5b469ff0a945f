// Stand-in for Firebase Installations (com.google.firebase.installations), written for this project
// from the calls its code makes; not the vendor's code. One installation per process; its auth token
// lasts an hour and is made anew when forced or expired.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstallationTokenResult(val token: String, val tokenExpirationTimestamp: Long)

class FirebaseInstallations private constructor() {
    private val fid = UUID.randomUUID().toString().replace("-", "").substring(0, 22)
    private var current: InstallationTokenResult? = null

    fun getToken(forceRefresh: Boolean): Task<InstallationTokenResult> = Tasks.onMain {
        synchronized(this) {
            val now = System.currentTimeMillis()
            current?.takeIf { !forceRefresh && it.tokenExpirationTimestamp > now }
                ?: InstallationTokenResult("fis.$fid.${UUID.randomUUID()}", now + 3_600_000L).also { current = it }
        }
    }

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance(): FirebaseInstallations = instance
    }
}
