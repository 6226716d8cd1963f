// Stand-in for the MoEngage SDK's notification settings (not on this machine): the small and large
// notification icons' resource ids.
package com.moengage.core.config

data class NotificationConfig(val smallIcon: Int, val largeIcon: Int)
