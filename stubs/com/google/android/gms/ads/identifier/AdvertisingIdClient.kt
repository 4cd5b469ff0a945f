// Stand-in for the advertising ID client (com.google.android.gms.ads.identifier), written for this
// project from the calls its code makes; not the vendor's code. The ID is made once per app data
// directory and kept in SharedPreferences, as a device's ID stays put.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String?)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        val prefs = context.getSharedPreferences("stub_advertising_id", Context.MODE_PRIVATE)
        val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("id", it).commit()
        }
        return Info(id)
    }
}
