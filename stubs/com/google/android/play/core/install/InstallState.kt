// Stand-in for Play Core install state (com.google.android.play.core.install), written for this
// project from the calls its code makes; not the vendor's code.
package com.google.android.play.core.install

class InstallState(private val status: Int, val packageName: String) {
    fun installStatus(): Int = status
}

fun interface InstallStateUpdatedListener {
    fun onStateUpdate(state: InstallState)
}
