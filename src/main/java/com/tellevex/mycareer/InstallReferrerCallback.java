package com.tellevex.mycareer;

import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;

import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Completes one pending "getInstallReferrer" call. Each connection gets its own instance holding
 * that call's result.
 */
public final class InstallReferrerCallback implements InstallReferrerStateListener {
   final MainActivity activity;
   final MethodChannel.Result result;

   @Override
   public void onInstallReferrerSetupFinished(int responseCode) {
      switch(responseCode) {
         // The map holds only keys found in the referrer and no "referrer" entry, unlike the
         // reply below.
         case InstallReferrerResponse.OK:

               try {
                  Map map = MainActivity.getReferrerMap(this.activity);

                  this.result.success(map);
               } catch (Exception e) {
                  this.result.error("INSTALL_REFERRER_ERROR", e.getMessage(), null);
               }
            break;
         // These, like any other failed setup, reply with every key set to "", so Dart still sees
         // the full key set.
         case InstallReferrerResponse.SERVICE_UNAVAILABLE:
         case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
         default: {
            Map map = new LinkedHashMap<String, String>();
              map.put("referrer", "");
            map.put("utm_source", "");
            map.put("utm_medium", "");
            map.put("utm_id", "");
            map.put("utm_campaign", "");
            map.put("utm_term", "");
            map.put("utm_creative_format", "");
            map.put("utm_marketing_tactic", "");
            map.put("gclid", "");
            this.result.success(map);
            break;
         }
      }

   }

   @Override
   public void onInstallReferrerServiceDisconnected() {
   }

   InstallReferrerCallback(MainActivity activity, MethodChannel.Result result) {
      this.activity = activity;
      this.result = result;
   }
}
