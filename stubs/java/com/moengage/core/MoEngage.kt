// Stand-in for the MoEngage SDK (a marketing and push service, not on this machine): it keeps the
// configuration that it is given and logs it; it sends nothing.
package com.moengage.core

import android.app.Application
import android.util.Log
import com.moengage.core.config.NotificationConfig

/**
 * Only the value used here exists, whereas the SDK's DataCenter enum lists several data centers.
 */
enum class DataCenter { DATA_CENTER_3 }

class MoEngage private constructor(
    val application: Application,
    val appId: String,
    val dataCenter: DataCenter,
    val notificationConfig: NotificationConfig?
) {
    class Builder(private val application: Application, private val appId: String, private val dataCenter: DataCenter) {
        private var notificationConfig: NotificationConfig? = null
        fun configureNotificationMetaData(config: NotificationConfig) = apply { notificationConfig = config }
        fun build() = MoEngage(application, appId, dataCenter, notificationConfig)
    }

    companion object b {
        var defaultInstance: MoEngage? = null
            private set

        /** Makes [instance] the default one. */
        fun b(instance: MoEngage) {
            defaultInstance = instance
            Log.i("MoEngage", "default instance: ${instance.appId}, ${instance.dataCenter}, ${instance.notificationConfig}")
        }
    }
}
