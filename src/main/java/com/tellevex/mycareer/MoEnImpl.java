/*
 * Initializes the MoEngage SDK when the application process starts. It first calls d_2.h and d_2.j
 * with the app id, then builds a MoEngage instance with that id, data center 3 and notification
 * icons.
 */
package com.tellevex.mycareer;

import com.moengage.core.DataCenter;
import com.moengage.core.MoEngage;
import com.moengage.core.config.NotificationConfig;

import io.flutter.app.FlutterApplication;

import lk.d_2;

public final class MoEnImpl extends FlutterApplication {
   @Override
   public void onCreate() {
      super.onCreate();
      d_2.h(this, "YOUR_MOENGAGE_APP_ID");
      d_2.j(this, "YOUR_MOENGAGE_APP_ID");
      // The notification config takes the app's small and large notification icon resources.
      MoEngage engage = new MoEngage.Builder(this, "YOUR_MOENGAGE_APP_ID", DataCenter.DATA_CENTER_3)
            .configureNotificationMetaData(new NotificationConfig(R.mipmap.ic_career, R.drawable.launch_background))
            .build();
      MoEngage.b.b(engage);
   }
}
