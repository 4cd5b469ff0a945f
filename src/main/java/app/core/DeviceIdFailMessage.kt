/*
 * Supplies the fixed log text for a failed native setDeviceId call.
 */
package app.core

internal class DeviceIdFailMessage : () -> String {
    override fun invoke(): String {
        return "setDeviceId fail"
    }

    companion object {
        val instance = DeviceIdFailMessage()
    }
}
