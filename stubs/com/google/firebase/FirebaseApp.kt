// Stand-in for Firebase core (com.google.firebase), written for this project from the calls its
// code makes; not the vendor's code. The project id comes from the app's "project_id" string
// resource when it has one, as the google-services values do, else "stub-project".
package com.google.firebase

import android.app.Application
import android.content.Context

class FirebaseOptions(val projectId: String?)

open class FirebaseException(message: String) : Exception(message)

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        @Volatile
        private var default: FirebaseApp? = null

        @JvmStatic
        fun getInstance(): FirebaseApp = default ?: synchronized(this) {
            default ?: FirebaseApp(readOptions(currentApplication())).also { default = it }
        }

        private fun readOptions(context: Context?): FirebaseOptions {
            fun res(name: String): String? {
                val ctx = context ?: return null
                val id = ctx.resources.getIdentifier(name, "string", ctx.packageName)
                return if (id == 0) null else ctx.getString(id)
            }
            return FirebaseOptions(res("project_id") ?: "stub-project")
        }

        /** The running Application, found the way the framework's own code finds it. */
        private fun currentApplication(): Application? = try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
        } catch (e: Exception) {
            null
        }
    }
}
