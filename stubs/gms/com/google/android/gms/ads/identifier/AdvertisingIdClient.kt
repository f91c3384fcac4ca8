// Stand-in for Google Play services' advertising id client, an ad service that the registries here
// do not serve. It answers the all-zero id, as the service does for a user who opted out. It is on
// the compile and test path only; pom.xml keeps it out of the packaged jar.
package com.google.android.gms.ads.identifier

import android.content.Context

object AdvertisingIdClient {
    class Info(val id: String)

    /**
     * This stub always answers the all-zero id, whatever the context; the real client reads the
     * device's id and can throw.
     */
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = Info("00000000-0000-0000-0000-000000000000")
}
