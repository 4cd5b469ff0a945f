// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), written for this project
// from the calls its code makes; not the vendor's code. The "server" values are what a test or the
// example sets with setValues; fetchAndActivate makes them the active values. Every fetch reaches
// the stand-in's server at once, so the fetch settings change nothing.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        fun setMinimumFetchIntervalInSeconds(seconds: Long): Builder = this

        fun setFetchTimeoutInSeconds(seconds: Long): Builder = this

        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings()
    }
}

class FirebaseRemoteConfig private constructor() {
    private val server = mutableMapOf<String, String>()
    private val active = mutableMapOf<String, String>()

    /** Test hook: replaces the values the stand-in's server holds; the next fetchAndActivate applies them. */
    fun setValues(values: Map<String, String>) {
        synchronized(this) {
            server.clear()
            server.putAll(values)
        }
    }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /** Fetches the server values and activates them; completes true. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.onMain {
        synchronized(this) {
            active.clear()
            active.putAll(server)
        }
        true
    }

    /** The active value of [key], "" when it has none. */
    fun getString(key: String): String = synchronized(this) { active[key] ?: "" }

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
