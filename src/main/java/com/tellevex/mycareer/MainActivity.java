/*
 * Hosts the Flutter UI and connects it to two native features: a native video platform view with a
 * "dispose" channel, and a Play install referrer lookup. A Dart "getInstallReferrer" call builds
 * an InstallReferrerClient, stores it in installReferrerClient and starts a connection.
 * InstallReferrerCallback then answers the pending result. On a successful setup it calls
 * getReferrerMap, which parses the referrer string into a map of UTM values and gclid and ends the
 * connection. The video player is kept in PlayerRegistry. The activity only releases it on
 * "dispose" and copies some of its state into the saved-instance Bundle.
 */
package com.tellevex.mycareer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

import p2.a1_2;

import video.player.PlayerRegistry;
import video.player.PlayerViewFactory;

public final class MainActivity extends FlutterFragmentActivity {
    
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; a value written under
     * one key can only be read back under the same string.
     */
    private final String resumeWindowKey;
    private final String resumePositionKey;
    private final String playerFullscreenKey;
    private final String playerOnPlayKey;
    /**
     * Tag for the log line written in onConfigurationChanged.
     */
    private final String logTag;
    /**
     * Stays null until the first getInstallReferrer call. Each call replaces it with a new client,
     * so parseInstallReferrer always queries and disconnects the most recently built one.
     */
    private InstallReferrerClient installReferrerClient;

    /**
     * Static bridge that lets InstallReferrerCallback reach the private parser. Call it only once
     * setup has finished with OK. A RemoteException goes to that caller, which turns it into an
     * INSTALL_REFERRER_ERROR reply.
     */
    public static final Map getReferrerMap(MainActivity activity) throws RemoteException {
        return activity.parseInstallReferrer();
    }


    /**
     * Handler for the TellevexVideoDispose channel. Any method other than "dispose" gets
     * notImplemented. "dispose" always replies success with null, whether or not a player was
     * registered.
     */
    private static final void onDisposeCall(MethodCall call, MethodChannel.Result result) {
        if (!"dispose".equals(call.method)) {
            result.notImplemented();
            return;
        }
        // Reached only while no platform view has taken the channel over, as when the activity was
        // made again while the registry still holds the earlier view's player.
        a1_2 player = PlayerRegistry.Companion.getPlayer();
        if (player != null) {
            player.release();
            PlayerRegistry.Companion.getSlot().attach(null);
        }
        result.success(null);
    }

    /**
     * Handler for TellevexMethodChannel, which serves only "getInstallReferrer". The result is not
     * answered here. It is answered later by InstallReferrerCallback, once the connection setup
     * reports its response code.
     */
    private static final void onInstallReferrerCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if ("getInstallReferrer".equals(call.method)) {
            try {
                // A new client per call, kept in the field so parseInstallReferrer can query it
                // and then end its connection.
                activity.installReferrerClient = InstallReferrerClient.newBuilder(activity).build();
                activity.installReferrerClient.startConnection(new InstallReferrerCallback(activity, result));
            } catch (Exception e) {
           
            }
        } else {
            result.notImplemented();
        }

    }

    // Extracts the UTM parameters and the gclid from the Play install referrer.
    private final Map<String, String> parseInstallReferrer() throws RemoteException {
        // Reads the client left by onInstallReferrerCall, so that client must be set and connected
        // before this runs.
        // A RemoteException here propagates to the caller before the connection is ended below.
        ReferrerDetails referrerDetails = this.installReferrerClient.getInstallReferrer();
       
        // An empty referrer skips all parsing below. The reply is then an empty map, not the map
        // of empty strings that InstallReferrerCallback sends when setup fails.
        String referrer = referrerDetails.getInstallReferrer();
        // LinkedHashMap keeps insertion order: utm_source, utm_medium, utm_campaign, utm_content,
        // utm_id, utm_term, utm_creative_format, utm_marketing_tactic, then gclid. Each key is
        // present only when its value was found.
        Map<String, String> referrerMap = new LinkedHashMap<>();

        try {
            if (referrer.length() > 0) {
             
                        // Writes the raw referrer to standard output with no trailing newline.
                        System.out.print("install referrer " + referrer);
                        // Splits on "&" with no limit and case-sensitive matching. For example,
                        // "utm_source=google&utm_medium=cpc" gives ["utm_source=google",
                        // "utm_medium=cpc"]. Every lookup below reuses this list except the gclid
                        // one.
                        List<String> parametersList = StringsKt.split(referrer, new String[]{"&"}, false, 0);
                        String utmSource = null;
                        Iterator<String> iterator = parametersList.iterator();
                        String match;

                        // Takes the first piece that contains "utm_source" anywhere,
                        // case-sensitively, so a piece such as "x=utm_source_tag" would also
                        // match. With no match, match ends up null and utmSource stays null.
                        while(true) {
                            if (iterator.hasNext()) {
                                String element = iterator.next();
                     
                                if (!StringsKt.contains(element, "utm_source", false)) {
                                    continue;
                                }

                                match = element;
                                break;
                            }

                            match = null;
                            break;
                        }

                        String parameterString = match;
                    
                        List<String> parametersKeyValueList;
                        
                        if (parameterString != null) {
                            // Keeps the text between the first and second "=", so "utm_source=a=b"
                            // yields "a". A matched piece with no "=" makes get(1) throw. The
                            // catch below absorbs that before any key has been put, so the reply
                            // is an empty map.
                            parametersKeyValueList = StringsKt.split(parameterString, new String[]{"="}, false, 0);
                          
                            if (parametersKeyValueList != null) {
                                utmSource = parametersKeyValueList.get(1);
                            }
                        }

                        // Each key gets a fresh iterator over the same pieces, so the lookups are
                        // independent and their order does not change the results.
                        iterator = parametersList.iterator();

                        while(true) {
                            if (iterator.hasNext()) {
                                String element = iterator.next();
                                if (!StringsKt.contains(element, "utm_medium", false)) {
                                    continue;
                                }

                                match = element;
                                break;
                            }

                            match = null;
                            break;
                        }

                        parameterString = match;
                        
                        String utmMedium = null;
                        if (parameterString != null) {
                            parametersKeyValueList = StringsKt.split(parameterString, new String[]{"="}, false, 0);
                            if (parametersKeyValueList != null) {
                                utmMedium = parametersKeyValueList.get(1);
                            }
                        }

                        iterator = parametersList.iterator();

                        while(true) {
                            if (iterator.hasNext()) {
                                String element = iterator.next();
                                if (!StringsKt.contains(element, "utm_campaign", false)) {
                                    continue;
                                }

                                match = element;
                                break;
                            }

                            match = null;
                            break;
                        }
                        parameterString = match;
                     
                        String utmCampaign = null;
                        if (parameterString != null) {
                            parametersKeyValueList = StringsKt.split(parameterString, new String[]{"="}, false, 0);
                            if (parametersKeyValueList != null) {
                                utmCampaign = parametersKeyValueList.get(1);
                            }
                        }

                        String utmContent = null;
                        // utm_content is looked up only when utm_source is exactly "refer",
                        // case-sensitively. For "utm_source=google&utm_content=x" it stays null
                        // and is left out of the map.
                        if ("refer".equals(utmSource)) {
                            iterator = parametersList.iterator();

                            while(true) {
                                if (iterator.hasNext()) {
                                    String element = iterator.next();
                                    if (!StringsKt.contains(element, "utm_content", false)) {
                                        continue;
                                    }

                                    match = element;
                                    break;
                                }

                                match = null;
                                break;
                            }

                            parameterString = match;
                          
                            if (parameterString != null) {
                                parametersKeyValueList = StringsKt.split(parameterString, new String[]{"="}, false, 0);
                                if (parametersKeyValueList != null) {
                                    utmContent = parametersKeyValueList.get(1);
                                }
                            }
                 
                        }

                        iterator = parametersList.iterator();

                        // The substring test also accepts longer names that contain "utm_id". If
                        // "utm_identifier=7" came first, it would be taken as utm_id with value
                        // "7".
                        while(true) {
                            if (iterator.hasNext()) {
                                String element = iterator.next();
                                if (!StringsKt.contains(element, "utm_id", false)) {
                                    continue;
                                }

                                match = element;
                                break;
                            }

                            match = null;
                            break;
                        }

                        parameterString = match;
                      
                        String utmId = null;
                        if (parameterString != null) {
                            parametersKeyValueList = StringsKt.split(parameterString, new String[]{"="}, false, 0);
                            if (parametersKeyValueList != null) {
                                utmId = parametersKeyValueList.get(1);
                            }
                        }

                        iterator = parametersList.iterator();

                        while(true) {
                            if (iterator.hasNext()) {
                                String element = iterator.next();
                                if (!StringsKt.contains(element, "utm_term", false)) {
                                    continue;
                                }

                                match = element;
                                break;
                            }

                            match = null;
                            break;
                        }

                        parameterString = match;
                   
                        String utmTerm = null;
                        if (parameterString != null) {
                            parametersKeyValueList = StringsKt.split(parameterString, new String[]{"="}, false, 0);
                            if (parametersKeyValueList != null) {
                                utmTerm = parametersKeyValueList.get(1);
                            }
                        }

                        iterator = parametersList.iterator();

                        while(true) {
                            if (iterator.hasNext()) {
                                String element = iterator.next();
                              
                                // As with the other keys, the first piece containing this text
                                // wins, even if a later piece holds the exact key.
                                if (!StringsKt.contains(element, "utm_creative_format", false)) {
                                    continue;
                                }
                               
                                match = element;
                                break;
                            }

                            match = null;
                            break;
                        }
                        parameterString = match;
                        
                        String utmCreativeFormat = null;
                        if (parameterString != null) {
                            parametersKeyValueList = StringsKt.split(parameterString, new String[]{"="}, false, 0);
                            if (parametersKeyValueList != null) {
                                utmCreativeFormat = parametersKeyValueList.get(1);
                            }
                        }

                        iterator = parametersList.iterator();

                        while(true) {
                            if (iterator.hasNext()) {
                                String element = iterator.next();
                                if (!StringsKt.contains(element, "utm_marketing_tactic", false)) {
                                    continue;
                                }

                                match = element;
                                break;
                            }

                            match = null;
                            break;
                        }

                        parameterString = match;
                        String utmMarketingTactic = null;
                       
                        if (parameterString != null) {
                            parametersKeyValueList = StringsKt.split(parameterString, new String[]{"="}, false, 0);
                            if (parametersKeyValueList != null) {
                                utmMarketingTactic = parametersKeyValueList.get(1);
                            }
                        }

                        // Keys are put only after every UTM lookup has finished, and only for
                        // values that were found. A found but empty value, as in "utm_medium=", is
                        // stored as "".
                        if (utmSource != null) {
                            referrerMap.put("utm_source", utmSource);
                        }

                        if (utmMedium != null) {
                            referrerMap.put("utm_medium", utmMedium);
                        }

                        if (utmCampaign != null) {
                            referrerMap.put("utm_campaign", utmCampaign);
                        }

                        if (utmContent != null) {
                            referrerMap.put("utm_content", utmContent);
                        }

                        if (utmId != null) {
                            referrerMap.put("utm_id", utmId);
                        }

                        if (utmTerm != null) {
                            referrerMap.put("utm_term", utmTerm);
                        }

                        if (utmCreativeFormat != null) {
                            referrerMap.put("utm_creative_format", utmCreativeFormat);
                        }

                        if (utmMarketingTactic != null) {
                            referrerMap.put("utm_marketing_tactic", utmMarketingTactic);
                        }

                        // The gclid is looked up in pieces split on "?" and "&", so both
                        // "landing?gclid=abc" and "utm_source=google&gclid=abc" give "abc". The
                        // value again stops at the next "=".
                        if (StringsKt.contains(referrer, "gclid", false)) {
                            iterator = StringsKt.split(referrer, new String[]{"?", "&"}, false, 0).iterator();

                            while(true) {
                                if (iterator.hasNext()) {
                                    String element = iterator.next();
                                    if (!StringsKt.contains(element, "gclid", false)) {
                                        continue;
                                    }

                                    match = element;
                                    break;
                                }

                                match = null;
                                break;
                            }

                            parameterString = match;
                           
                            String gclid = null;

                            if (parameterString != null) {
                                // gclid is parsed after all UTM keys are stored. A throw here
                                // keeps them: "utm_source=x&gclid" gives pieces ["utm_source=x",
                                // "gclid"], get(1) throws, and the map still holds utm_source "x".
                                parametersKeyValueList = StringsKt.split(parameterString, new String[]{"="}, false, 0);
                                if (parametersKeyValueList != null) {
                                    gclid = parametersKeyValueList.get(1);
                                }
                            }

                            if (gclid != null) {
                                referrerMap.put("gclid", gclid);
                            }
                        }
                    
            }
        } catch (Exception e) {
            // a malformed referrer leaves the map as parsed so far
        }

        // Reached after any parse error too, because the catch above absorbs it.
        this.installReferrerClient.endConnection();
        return referrerMap;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Registers the generated plugins before the native view and the channels are set up on
        // the same engine.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // The view type string "video_player_view" must equal the viewType used on the Dart side
        // when it creates the platform view.
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("video_player_view", new PlayerViewFactory(this, flutterEngine));
        (new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "TellevexVideoDispose")).setMethodCallHandler(MainActivity::onDisposeCall);
        // The channel names "TellevexVideoDispose" and "TellevexMethodChannel" must match the Dart
        // side exactly.
        (new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "TellevexMethodChannel")).setMethodCallHandler((call, result) -> onInstallReferrerCall(this, call, result));
    }

    @Override
    protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
        // Asks the Flutter embedding for a transparent background instead of its default opaque
        // one.
        return FlutterActivityLaunchConfigs.BackgroundMode.transparent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs the new configuration under logTag, after the framework has handled it.
        Log.i(this.logTag, "onConfigurationChanged " + newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedInstanceState.getInt(this.resumeWindowKey, 0);
        savedInstanceState.getLong(this.resumePositionKey, 0L);
        savedInstanceState.getBoolean(this.playerOnPlayKey, false);
     
    }

    /**
     * Writes playback state only while PlayerRegistry holds a player. It stores the results of
     * V(), h0() and T() under resumeWindowKey, resumePositionKey and playerOnPlayKey. With no
     * player, none of these keys is written.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        a1_2 player = PlayerRegistry.Companion.getPlayer();
        if(player != null){
            outState.putInt(this.resumeWindowKey, player.V());
            outState.putLong(this.resumePositionKey, player.h0());
            outState.putBoolean(this.playerOnPlayKey, player.T());
        }   
    }

    /**
     * The key strings are fixed, so a recreated activity reads a Bundle saved by the previous
     * instance under the same keys.
     */
    public MainActivity() {
        this.resumeWindowKey = "resumeWindow";
        this.resumePositionKey = "resumePosition";
        this.playerFullscreenKey = "playerFullscreen";
        this.playerOnPlayKey = "playerOnPlay";
        this.logTag = "Sample-MainActivity";
    }
}
