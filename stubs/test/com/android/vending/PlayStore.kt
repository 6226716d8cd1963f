// Stand-in for the Play Store's install referrer service (an app store, not on this machine). The
// real install referrer client binds to it: install() puts on Robolectric's device a Play Store of a
// version that the client accepts, whose referrer service answers the referrer that it was given.
package com.android.vending

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

class PlayStore(private val referrer: String) : IGetInstallReferrerService.Stub() {
    /**
     * Only the referrer is answered; the Play Store's service also puts click and install-begin
     * timestamps in the bundle.
     */
    override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }

    companion object {
        val SERVICE = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")

        fun install(application: Application, referrer: String) {
            val packageManager = shadowOf(application.packageManager)
            @Suppress("DEPRECATION")
            packageManager.installPackage(PackageInfo().apply { packageName = SERVICE.packageName; versionCode = 80837300 })
            packageManager.addServiceIfNotPresent(SERVICE)
            packageManager.addIntentFilterForService(SERVICE, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
            shadowOf(application).setComponentNameAndServiceForBindService(SERVICE, PlayStore(referrer))
        }
    }
}
