/*
 * Fixed platform name plus the default locale's language-country tag, such as "en-US".
 */
package app.core

import java.util.Locale

internal object PlatformInfo {
    val platform:String="android"

    val localeTag: String= Locale.getDefault().run {
        language+"-"+country
    }
}
