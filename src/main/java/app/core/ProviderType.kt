/*
 * Login providers. parse maps a name to a provider only if the current platform and the configured
 * provider allow it.
 */
package app.core

enum class ProviderType {
    fb,
    gp,
    ap,
    huawei;

    companion object {
        fun parse(s: String): ProviderType? {
            val type: ProviderType
            try {
                // valueOf is case-sensitive, so an unknown name or different casing returns null.
                type = valueOf(s)
            } catch (e: Throwable) {
                //sdk没有这种类型
                return null
            }
            // fb is always accepted. gp needs android with firebase, huawei needs android with
            // huawei, and ap needs ios. With platform fixed to "android", ap always returns null.
            if (type == gp) {
                if (PlatformInfo.platform != "android" || Config.provider != "firebase") {
                    return null
                }
            } else if (type == ap) {
                if (PlatformInfo.platform != "ios") {
                    return null
                }
            } else if (type == huawei) {
                if (PlatformInfo.platform != "android" || Config.provider != "huawei") {
                    return null
                }
            }
            return type
        }

        fun fromString(s: String) = parse(s)
    }
}
