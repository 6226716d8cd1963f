/*
 * Flutter platform view that wraps a media3 PlayerView, either builds a player or reattaches one,
 * and reports playback activity to Dart as maps on the videoPlayerEvent channel. The constructor
 * reads creation params, lets activity intent extras override the resume and fullscreen values,
 * and only then reattaches whatever PlayerRegistry.slot.current() returns or builds a new player.
 * Those values must therefore be set before that step. The class holds no player field of its own:
 * controls, dialogs, gestures and lifecycle hooks fetch it through the registry each time.
 * Fullscreen toggles go to Dart with a playback snapshot, and releaseResources, reached through
 * the dispose channel, saves a snapshot into the fields and empties the registry.
 */
package video.player

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.ui.PlayerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tellevex.mycareer.R
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import p2.e0_2
import p2.p0_2
import w2.o_2

class PlayerPlatformView(
    private val context: Context,
    id: Int,
    creationParams: Map<String, Any?>?,
    internal val activity: Activity,
    private val flutterEngine: FlutterEngine
) : PlatformView {


    /**
     * Kept as a property because showQualityDialog and reportWatchEvent read the url again after
     * init.
     */
    private val creationParams = creationParams
    /**
     * Must stay above playerListener: property initializers run in order, and createPlayerListener
     * looks up a child view in playerView.
     */
    private var playerView: PlayerView = PlayerView(context)
    /**
     * Index into the quality list from showQualityDialog: 0 is Auto and 1 to 4 are the fixed
     * sizes. It goes to Dart on fullscreen changes so a rebuilt view can restore it.
     */
    private var selectedTrackIndex: Int = 0
    /**
     * A null value adds no subtitle configuration in initializePlayer; null or empty also dims and
     * disables the subtitle button.
     */
    private var srtFileUrl: String?
    private var isFullScreen = false
    /**
     * Taken from creation params or intent extras and refreshed from T() on fullscreen changes. It
     * is passed to N when a player is built and when the network comes back.
     */
    private var playerPlaying = false
    /**
     * subtitlesVisible is the live state that toggleSubtitles flips and Dart is told about;
     * subtitlesRequested is the wish restored from creation params.
     */
    private var subtitlesVisible = false
    private var subtitlesRequested = false
    private val playerListener: PlaybackStateListener = createPlayerListener()

    /**
     * Saved from F() by pausePlayback and releasePlayer, and handed back to N in resumePlayback.
     */
    private var playWhenReady = true
    /**
     * Millisecond start position given to D in initializePlayer and to w on resume; overwritten on
     * pause and release.
     */
    private var resumePosition: Long = 0
    private var resumeWindow: Int = 0

    /**
     * Starts true so a fresh player starts at once; the network callback flips it, and
     * initializePlayer shows the offline state when it is false.
     */
    private var networkAvailable = true

    private  var dialog: Dialog? = null

    //fullscreen button
    private lateinit var fullscreenControlButton: ImageButton

    /**
     * When true, the quality sheet offers only Auto.
     */
    private var isOffline = false

    /**
     * Internal so PlaybackStateListener can toggle it; visible from construction until a ready
     * state or reloadPlayer hides it.
     */
    internal lateinit var bufferingLogo: ProgressBar

    // Declare UI components
    private lateinit var rewindControlButton: ImageButton
    private lateinit var forwardControlButton: ImageButton
    private lateinit var subtitleButton: ImageButton
    private lateinit var settingsButton: ImageButton

    private lateinit var gestureDetector: GestureDetector


    private var connectivityManager: ConnectivityManager? = null
    /**
     * Held so the same callback can be unregistered; it is nulled afterwards, so a second
     * unregister call does nothing.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val insetsController by lazy {
        WindowInsetsControllerCompat(activity.window, activity.window.decorView)
    }
    internal val logTag = "Lumaro-VideoPlayer"
    /**
     * Keys for the activity intent extras read in init before the player is set up. A missing key
     * keeps the value taken from the creation params.
     */
    private val RESUME_WINDOW_KEY = "resumeWindow"
    private val RESUME_POSITION_KEY = "resumePosition"
    private val FULLSCREEN_KEY = "playerFullscreen"
    private val PLAYER_ON_PLAY_KEY = "playerOnPlay"
    /**
     * Registered on the whole application, so each hook checks the activity; only resume and pause
     * act, and both touch the registry player.
     */
    private val lifecycleCallback = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            if (activity == this@PlayerPlatformView.activity) {
                resumePlayback()
            }
        }

        override fun onActivityPaused(activity: Activity) {
            if (activity == this@PlayerPlatformView.activity) {
                pausePlayback()
            }
        }


        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
    /**
     * Fed by onPlayerTouch: a confirmed single tap toggles the controller, and a double tap seeks
     * according to which half of the view was hit.
     */
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            toggleControllerVisibility()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Example: at width 1080 the midpoint is 540, so a tap at x 400 rewinds and one at x
            // 700 skips forward. If the width read throws, 0 is used and any tap at x 0 or more
            // seeks forward.
            val screenWidth = try {
                playerView.width
            } catch (exception: Exception) {
                Log.i(logTag, "Player Width Exception: ${exception.stackTrace}")
                0
            }
            if (e.x < screenWidth / 2) {
                seekBackward()
            } else {
                seekForward()
            }
            return true
        }
    }



    init {
        // The spinner shows from the start; PlaybackStateListener hides it on the ready state.
        bufferingLogo = playerView.findViewById(R.id.exo_buffering)
        bufferingLogo.visibility = View.VISIBLE

        // position may come from Dart as any Number and is widened to Long. The Int and Boolean
        // casts below throw if Dart sends other types.
        if(creationParams?.get("position") != null && creationParams["position"] !=0){
            resumePosition = (creationParams["position"] as Number).toLong();
        }
        if(creationParams?.get("currentMediaIndex") != null){
            resumeWindow = creationParams["currentMediaIndex"] as Int;
        }
        if(creationParams?.get("isPlayerPlaying") != null){
            playerPlaying = creationParams["isPlayerPlaying"] as Boolean;
        }

        if(creationParams?.get("isSubtitlesVisible") != null){
            subtitlesRequested = creationParams["isSubtitlesVisible"] as Boolean;
        }
        if(creationParams?.get("isFullScreen") != null){
            isFullScreen = creationParams["isFullScreen"] as Boolean;
        }
        if(creationParams?.get("isOffline") != null){
            isOffline = creationParams["isOffline"] as Boolean;
        }
        if(creationParams?.get("selectedTrackIndex") != null){
            selectedTrackIndex = creationParams["selectedTrackIndex"] as Int;
        }

        // A missing key leaves srtFileUrl null; any other value is kept as its toString.
        srtFileUrl = creationParams?.get("srtFileUrl")?.toString()

        // Restore playback state
        val intentExtras = activity.intent.extras;
        // Intent extras override creation params; each getter falls back to the value already set,
        // so a missing key changes nothing.
        if (intentExtras != null) {
            Log.i(logTag, "videoPlayer savedState restore")
            resumePosition = intentExtras.getLong(RESUME_POSITION_KEY, resumePosition)
            isFullScreen = intentExtras.getBoolean(FULLSCREEN_KEY, isFullScreen)
            playerPlaying = intentExtras.getBoolean(PLAYER_ON_PLAY_KEY, playerPlaying)
            resumeWindow = intentExtras.getInt(RESUME_WINDOW_KEY, resumeWindow)
        }

        // A player already in the registry is reattached rather than rebuilt, so playback carries
        // over to this view. Both branches read the subtitle and resume fields set above.
        if (PlayerRegistry.slot.current() != null) {
            reloadPlayer()
        } else {
            initializePlayer(creationParams?.get("url").toString())
        }

        // Find ImageButtons created in the XML layout
        rewindControlButton = playerView.findViewById(R.id.exo_rew)
        rewindControlButton.setOnClickListener{it -> onRewindClick(it);}

        forwardControlButton = playerView.findViewById(R.id.exo_ffwd)
        forwardControlButton.setOnClickListener{it -> onForwardClick(it);}


        // Both player paths above have already looked up and set this button the same way; this
        // repeats it before the click listener is attached.
        subtitleButton = playerView.findViewById(R.id.exo_customSubtitle)
        subtitleButton.isEnabled = !srtFileUrl.isNullOrEmpty()
        subtitleButton.alpha = if(!srtFileUrl.isNullOrEmpty()) 1.0f else 0.5f

        subtitleButton.setOnClickListener{it -> onSubtitleClick(it);}


        settingsButton = playerView.findViewById(R.id.exo_settings)
        settingsButton.setOnClickListener{it -> onSettingsClick(it);}

        fullscreenControlButton = playerView.findViewById(R.id.custom_fullscreen)
        // The icon reflects the fullscreen flag restored above.
        fullscreenControlButton.setImageResource(
                if(isFullScreen)
                    R.drawable.exo_ic_fullscreen_exit
                else
                    R.drawable.exo_ic_fullscreen_enter
            )
        fullscreenControlButton.setOnClickListener{it -> onFullscreenClick(it);}

        // Undone in dispose; until then every activity resume or pause in the app reaches this
        // instance.
        activity.application.registerActivityLifecycleCallbacks(lifecycleCallback)
        gestureDetector = GestureDetector(context, gestureListener)
        // Every touch on the player view goes to the gesture detector, and onPlayerTouch always
        // reports it as handled.
        playerView.setOnTouchListener { _, event ->
            onPlayerTouch(event)
        }
        // Each construction sets a new handler on this channel name, and setting a handler
        // replaces the previous one, so the latest view answers dispose.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "TellevexVideoDispose").setMethodCallHandler { call, result ->
            onMethodCall(call,result);
        }

        // Register network callback
        registerNetworkCallback()
    }

    /**
     * Clears the flag and leaves the layout change to Dart through notifyFullscreenChanged.
     */
    private fun exitFullscreen() {
        isFullScreen = false
        notifyFullscreenChanged(false)
    }

    /**
     * Detaches the player from the view before releasing it, then drops the network callback.
     */
    fun releaseResources() {
        Log.i(logTag, "videoPlayer dispose()")
        playerView.player = null
        releasePlayer()
        unregisterNetworkCallback()
    }

    /**
     * Whole seconds by integer division: 2999 ms gives "2 seconds".
     */
    internal fun formatBufferingDuration(durationMillis: Long): String {
        val seconds = durationMillis / 1000
        return "$seconds seconds"
    }

    private fun seekForward() {
        // Adds 10000 to h0() and passes the sum to w with no clamp here; the event and the
        // animation only run when the registry returns a player.
        val forwardTime = 10000 // 10 seconds in milliseconds
        PlayerRegistry.slot.current()?.let { player ->
            player.w(player.h0() + forwardTime)
            sendPlayerEvent(mapOf("videoPlayerEvent" to "forward_seek"))
            forwardControlButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.forward_right))
        }
    }

    /**
     * Builds "HxI" from the format d() returns, so H 1280 and I 720 give "1280x720". With no
     * player, no format, or a side of zero or less, it returns "default".
     */
    private fun currentQualityLabel(): String {
        val player = PlayerRegistry.slot.current() ?: return "default"
        val format = player.d() ?: return "default"
        return if (format.H > 0 && format.I > 0) "${format.H}x${format.I}" else "default"
    }


    /**
     * Returns without a sheet if the player or a track lookup gives null. An online url containing
     * .m3u8 gets Auto plus four fixed sizes; any other case gets Auto alone.
     */
    private fun showQualityDialog(context: Context) {
        val player = PlayerRegistry.slot.current() ?: return
        val tracks = player.R() ?: return
        val trackGroups = tracks.b() ?: return
        val videoTrackGroups = trackGroups.filter { it.d() == 2 }
        val trackOptions = mutableListOf<String>()

        if (!isOffline) {
            if (creationParams?.get("url").toString().contains(".m3u8")) {
                trackOptions.add("Auto")
                trackOptions.add("Low (360p)")
                trackOptions.add("Medium (480p)")
                trackOptions.add("High (720p)")
                trackOptions.add("Hd (1080p)")
            } else {
                trackOptions.add("Auto")
            }
        } else {
            trackOptions.add("Auto")
        }

        val dialogView = LayoutInflater.from(context).inflate(R.layout.video_quality_dialog, null)
        val listView = dialogView.findViewById<ListView>(R.id.quality_options_list)
        val adapter = QualityAdapter(context, trackOptions, selectedTrackIndex)
        listView.adapter = adapter
        val bottomSheetDialog = BottomSheetDialog(context)
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.setCancelable(true)

        bottomSheetDialog.setOnShowListener { it ->
            val dialog = it as BottomSheetDialog
            val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                behavior.W0(3)
                behavior.V0(true)
            }
        }

        // Index 0 keeps the Auto label, and a higher index is looked up in the list just built, to
        // name the old quality in the event.
        var oldQuality = "Auto"
        if (selectedTrackIndex > 0) {
            Log.i(logTag, "selected track index $selectedTrackIndex")
            oldQuality = trackOptions[selectedTrackIndex]
        }

        listView.setOnItemClickListener { adapterView, view, position, id ->
            onQualityItemSelected(adapter, trackOptions, oldQuality, bottomSheetDialog, adapterView, view, position, id)
        }

        bottomSheetDialog.show()
    }

    private fun onQualityItemSelected(
        adapter: QualityAdapter,
        trackOptions: MutableList<String>,
        oldQuality: String,
        bottomSheetDialog: BottomSheetDialog,
        adapterView: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Stored first, so the next sheet opens with this row marked and fullscreen reports carry
        // it.
        selectedTrackIndex = position
        adapter.setSelectedPosition(position)
        val newQuality = trackOptions[position]
        val trackSelector = PlayerRegistry.slot.current()?.a() as? m3.m_2
        val parametersBuilder = trackSelector?.b()?.F()
        // Position 0 builds parameters from k0(), and 1 to 4 pass a fixed size to both J and F0:
        // position 3 gives 1280 and 720. A registry player whose a() is an m3.m_2 is required, or
        // the !! throws.
        val qualityMessage = when (position) {
            0 -> {
                PlayerRegistry.slot.current()!!.o0(parametersBuilder?.k0()?.B()!!)
                "Auto selected"
            }
            in 1..4 -> {
                val res = when (position) {
                    1 -> Pair(640, 360)
                    2 -> Pair(854, 480)
                    3 -> Pair(1280, 720)
                    4 -> Pair(1920, 1080)
                    else -> throw IllegalStateException("Unexpected position: $position")
                }
                PlayerRegistry.slot.current()!!.o0(
                    parametersBuilder?.J(res.first, res.second)?.F0(res.first, res.second)?.B()!!
                )
                "Selected quality: $res"
            }
            else -> throw IllegalStateException("Unexpected position: $position")
        }
        Log.i(logTag, qualityMessage)
        // The event name carries both labels, e.g. old Auto and new High (720p).
        sendPlayerEvent(mapOf("videoPlayerEvent" to "quality_changed from:old_quality:$oldQuality to new_quality:$newQuality"))
        bottomSheetDialog.dismiss()
    }

    private fun showSpeedDialog(context: Context) {
        // Define the speed options
        val speedOptions = arrayOf("0.5x", "0.75x", "1x", "1.25x", "1.5x", "2x")
        val currentSpeed = PlayerRegistry.slot.current()?.c()?.r ?: 1.0f
        // Exact float match; a speed not in the list, such as 1.1, marks 1x as current.
        val currentSpeedIndex = when (currentSpeed) {
            0.5f -> 0
            0.75f -> 1
            1.0f -> 2
            1.25f -> 3
            1.5f -> 4
            2.0f -> 5
            else -> 2 // Default to 1x if no match
        }
        // Create and show the dialog
        val dialogView = LayoutInflater.from(context).inflate(R.layout.video_player_audio_speed_dialog, null)
        val listView = dialogView.findViewById<ListView>(R.id.speed_options_list)
        val adapter = SpeedAdapter(context, speedOptions.toList(), currentSpeedIndex)
        listView.adapter = adapter

        val bottomSheetDialog = BottomSheetDialog(context)
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.setCancelable(true)

        bottomSheetDialog.setOnShowListener {
            val dialog = it as BottomSheetDialog
            val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                behavior.W0(3)
                behavior.V0(true)
            }
        }

        listView.setOnItemClickListener { adapterView, view, position, id ->
            onSpeedItemSelected(adapter, bottomSheetDialog, adapterView, view, position, id)
        }

        bottomSheetDialog.show()
    }

    private fun onSpeedItemSelected(
        adapter: SpeedAdapter,
        bottomSheetDialog: BottomSheetDialog,
        adapterView: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Positions follow speedOptions order; any other position falls back to 1.0.
        val speed = when (position) {
            0 -> 0.5f
            1 -> 0.75f
            2 -> 1.0f
            3 -> 1.25f
            4 -> 1.5f
            5 -> 2.0f
            else -> 1.0f
        }
        PlayerRegistry.slot.current()?.x(speed)
        sendPlayerEvent(mapOf("videoPlayerEvent" to "playbackSpeed changed $speed"))
        adapter.setSelectedPosition(position)
        bottomSheetDialog.dismiss()
    }

    private fun seekBackward() {
        // Subtracts 10000 from h0() with no clamp here: at 4000 ms the value passed to w is -6000.
        val rewindTime = 10000 // 10 seconds in milliseconds
        PlayerRegistry.slot.current()?.let { player ->
            player.w(player.h0() - rewindTime)
            sendPlayerEvent(mapOf("videoPlayerEvent" to "rewind_seek"))
            rewindControlButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rewind_left))
        }
    }

    /**
     * Builds a new player from the track selector, an optional subtitle configuration and a MIME
     * type chosen from the url. It then attaches it to the view, adds the listeners and stores it
     * in the registry.
     */
    private fun initializePlayer(url: String) {
        Log.i(logTag, "initializePlayer fn" );
        sendPlayerEvent(mapOf("videoPlayerEvent" to "initializePlayer"))

        // Show the playback controls
        playerView.useController = true

        val trackSelector = m3.m_2(context, m3.a_2.b_2())

        // Only a non-null srtFileUrl adds a subtitle configuration.
        val subtitleConfiguration = srtFileUrl?.let {
             e0_2.k_2.a_2(Uri.parse(it))
                .n("application/x-subrip")
                .m("en") // Language code for English subtitles
                .p(1)
                .i()
        }

        // Substring checks in order, so a url containing both .m3u8 and .mpd counts as HLS;
        // anything else is treated as mp4.
        val mimeType = when {
            url.contains(".m3u8") -> "application/x-mpegURL" // MIME type for HLS streams
            url.contains(".mpd") -> "application/dash+xml"  // MIME type for DASH streams
            else -> "application/mp4"                      // Default MIME type for MP4
        }

        // Set up the player
        val player = o_2.b_2(context).l(trackSelector).f()
        playerView.player = player

        val mediaItemBuilder = e0_2.c_2().i(url).e(mimeType).d(
            p0_2.b_2().m0("Lumaro Video").H()
        )
        if (subtitleConfiguration != null) mediaItemBuilder.f(listOf(subtitleConfiguration))
        val mediaItem = mediaItemBuilder.a()

        // Prepare media item and configure the player
        player.s(mediaItem)
        player.N(playerPlaying)
        // Receives the window and position restored from creation params or intent extras.
        player.D( resumeWindow, resumePosition)
        // playerListener is the one listener that y removes again in releasePlayer.
        player.v(playerListener)
        player.k()

        // Store the player in the registry
        PlayerRegistry.slot.attach(player)

        subtitleButton = playerView.findViewById(R.id.exo_customSubtitle)
        subtitleButton.isEnabled = !srtFileUrl.isNullOrEmpty()
        subtitleButton.alpha = if(!srtFileUrl.isNullOrEmpty()) 1.0f else 0.5f

        // Restore subtitle visibility state
        if (subtitlesRequested) {
            playerView.subtitleView?.visibility = View.VISIBLE
            subtitlesVisible = true
            subtitleButton.setImageResource(R.drawable.exo_ic_subtitle_on)
        } else {
            playerView.subtitleView?.visibility = View.GONE
            subtitlesVisible = false
            subtitleButton.setImageResource(R.drawable.exo_ic_subtitle_off)
        }

        // Added on each fresh build; releasePlayer does not remove it.
        PlayerRegistry.slot.current()?.v(InitPlayerListener())

        Log.i(logTag, "initializePlayer fn end" );

        // Handle network availability
        if (networkAvailable) {
            // Runs only while the network is marked available; otherwise the no-connection state
            // is shown instead.
            PlayerRegistry.slot.current()?.k()
            PlayerRegistry.slot.current()?.N(playerPlaying)
        } else {
            showNoConnection()
        }
    }

    private fun onForwardClick(view: View) { seekForward() }

    /**
     * Looks up the button on the calling thread and posts the visibility change to the UI thread,
     * since the network callback calls this too.
     */
    internal fun showNoConnection() {
        val playPauseButton = playerView.findViewById<ImageButton>(R.id.exo_play_pause)
        activity.runOnUiThread {
            applyNoConnectionState(playPauseButton)
        }
    }

    /**
     * Sends no_internet_connection on each call; for some errors PlaybackStateListener also sends
     * its own no_internet event.
     */
    private fun applyNoConnectionState(playPauseButton: ImageButton) {
        bufferingLogo.visibility = View.VISIBLE
        playPauseButton.visibility = View.INVISIBLE
        sendPlayerEvent(mapOf("videoPlayerEvent" to "no_internet_connection"))
    }

    /**
     * The settings sheet only routes to the speed or quality sheet, and each option dismisses this
     * sheet after opening the next.
     */
    private fun showSettingsDialog(context: Context) {
        sendPlayerEvent(mapOf("videoPlayerEvent" to "sitting dialog triggered"))
        val dialogView = LayoutInflater.from(context).inflate(R.layout.video_sitting_popup, null)
        val bottomSheetDialog = BottomSheetDialog(context)
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.setCancelable(true)

        bottomSheetDialog.setOnShowListener {
            val dialog = it as BottomSheetDialog
            val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                behavior.W0(3)
                behavior.V0(true)
            }
        }

        dialogView.findViewById<View>(R.id.playback_speed_option).setOnClickListener {
            onSpeedOptionClick(bottomSheetDialog,it)
        }
        dialogView.findViewById<View>(R.id.quality_option).setOnClickListener {
            onQualityOptionClick(bottomSheetDialog,it)
        }

        bottomSheetDialog.show()
    }

    private fun onSpeedOptionClick(bottomSheetDialog: BottomSheetDialog,view: View) {
        showSpeedDialog(activity)
        bottomSheetDialog.dismiss()
    }

    /**
     * While dialog is null, showQualityDialog builds and shows a new sheet on each click.
     */
    private fun onQualityOptionClick(bottomSheetDialog: BottomSheetDialog,view: View) {
        if(dialog == null){
            showQualityDialog(activity)
        }
        dialog?.show()
        bottomSheetDialog.dismiss()
    }

    /**
     * Sends Dart a snapshot for rebuilding the view at the same point. Every key except fullscreen
     * matches one that init reads from creation params, and the !! requires a player in the
     * registry.
     */
    private fun notifyFullscreenChanged(isFullscreen: Boolean) {
        this.isFullScreen = isFullscreen
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "fullScreen")
        // Refreshed from T() so the snapshot and later network restores use the current value.
        playerPlaying = PlayerRegistry.slot.current()!!.T()
        channel.invokeMethod("fullScreen", mapOf(
            "fullscreen" to isFullscreen,
            "position" to (PlayerRegistry.slot.current()?.h0() ?: 0L),
            "currentMediaIndex" to (PlayerRegistry.slot.current()?.V() ?: 0),
            "isPlayerPlaying" to playerPlaying,
            "isSubtitlesVisible" to subtitlesVisible,
            "selectedTrackIndex" to selectedTrackIndex
        ))
    }

    /**
     * Always consumes the touch, so views beneath the player do not receive it.
     */
    private fun onPlayerTouch(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        return true
    }

    private fun onRewindClick(view: View) { seekBackward() }

    private fun toggleControllerVisibility() {
        if (playerView.x()) {
            playerView.w()
        } else {
            playerView.G()
        }
    }

    private fun onSubtitleClick(view: View) {
        toggleSubtitles()
    }

    private fun onSettingsClick(view: View) {
        showSettingsDialog(activity)
    }

    /**
     * The enter path swaps the icon itself; both paths leave the layout change to Dart.
     */
    private fun onFullscreenClick(view: View) {
        if(!isFullScreen){
            fullscreenControlButton.setImageResource(R.drawable.exo_ic_fullscreen_exit)
            sendPlayerEvent(mapOf("videoPlayerEvent" to "openFullscreen"))
            enterFullscreen()
        }
        else{
            sendPlayerEvent(mapOf("videoPlayerEvent" to "closeFullscreen"))
            exitFullscreen()
        }
    }

    /**
     * Only the subtitle view's visibility changes; the subtitle configuration on the media item
     * stays.
     */
    private fun toggleSubtitles() {
        if (subtitlesVisible) {
            playerView.subtitleView?.visibility = View.GONE
            subtitlesVisible = false
            sendPlayerEvent(mapOf("videoPlayerEvent" to "subtitle_gone"))
            subtitleButton.setImageResource(R.drawable.exo_ic_subtitle_off)
        } else {
            playerView.subtitleView?.visibility = View.VISIBLE
            subtitlesVisible = true
            sendPlayerEvent(mapOf("videoPlayerEvent" to "subtitle_visible"))
            subtitleButton.setImageResource(R.drawable.exo_ic_subtitle_on)
        }
    }

    /**
     * Only dispose is handled. Any exception from releaseResources goes back to Dart as
     * DISPOSE_ERROR rather than escaping the handler.
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "dispose") {
            try {
                releaseResources()
                result.success(null)
            } catch (e: Exception) {
                result.error("DISPOSE_ERROR", e.message, null)
            }
        } else {
            result.notImplemented()
        }
    }

    /**
     * Reattaches the registry player to this view and reapplies the requested subtitle state; init
     * calls it before its own button lookups, so subtitleButton is first assigned here.
     */
    fun reloadPlayer() {
        Log.i(logTag, "reloadPlayer fn" );
        playerView.player = PlayerRegistry.slot.current()
        subtitleButton = playerView.findViewById(R.id.exo_customSubtitle)
        subtitleButton.isEnabled = !srtFileUrl.isNullOrEmpty()
        subtitleButton.alpha = if(!srtFileUrl.isNullOrEmpty()) 1.0f else 0.5f

        // Restore subtitle visibility state
        if (subtitlesRequested) {
            playerView.subtitleView?.visibility = View.VISIBLE
            subtitlesVisible = true
            subtitleButton.setImageResource(R.drawable.exo_ic_subtitle_on)
        } else {
            playerView.subtitleView?.visibility = View.GONE
            subtitlesVisible = false
            subtitleButton.setImageResource(R.drawable.exo_ic_subtitle_off)
        }

        // Only ReloadPlayerListener is added on this path; playerListener is added in
        // initializePlayer alone.
        PlayerRegistry.slot.current()?.v(ReloadPlayerListener())
        Log.i(logTag, "reloadPlayer fn end" );
        // Hidden directly, because on this path no state change is relied on to hide it.
        bufferingLogo.visibility = View.GONE
    }

    private fun enterFullscreen() {
        isFullScreen = true;
        notifyFullscreenChanged(true)
    }

    /**
     * Found once and captured by the callback below.
     */
    private fun registerNetworkCallback() {
        val playPauseButton = playerView.findViewById<ImageButton>(R.id.exo_play_pause)
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Posts to the UI thread to hide the spinner, show the button and reapply
            // playerPlaying; onLost goes through showNoConnection, which also posts.
            override fun onAvailable(network: Network) {
                networkAvailable = true
                Log.d(logTag, "Network available")
                activity.runOnUiThread {
                    bufferingLogo.visibility = View.GONE
                    playPauseButton.visibility = View.VISIBLE
                    PlayerRegistry.slot.current()?.N(playerPlaying)
                }
            }

            override fun onLost(network: Network) {
                networkAvailable = false
                Log.d(logTag, "Network lost")
                showNoConnection()
            }
        }
        // Built with no extra settings, so the builder's defaults choose which networks trigger
        // the callback.
        val networkRequest = NetworkRequest.Builder().build()
        connectivityManager?.registerNetworkCallback(networkRequest, networkCallback!!)
    }

    private fun unregisterNetworkCallback() {
        networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        networkCallback = null
    }

    /**
     * Saves position, F() and V() into the resume fields and removes playerListener before
     * release, then clears the registry by attaching null.
     */
    private fun releasePlayer() {
        PlayerRegistry.slot.current()?.let { player ->
            resumePosition = player.h0()
            playWhenReady = player.F()
            resumeWindow = player.V()
            player.y(playerListener)
            player.release()
        }
        // Runs even when the registry was already empty.
        PlayerRegistry.slot.attach(null)
    }

    /**
     * Builds a channel object per event; Dart receives each map under the playerEvents method.
     */
    internal fun sendPlayerEvent(event: Map<String, Any?>) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "videoPlayerEvent")
        channel.invokeMethod("playerEvents", event)
    }

    /**
     * Runs from the playerListener initializer, so it depends on playerView already existing.
     */
    private fun createPlayerListener() = PlaybackStateListener(this, playerView.findViewById(R.id.exo_play_pause))

    /**
     * Reports a watch event first, while the player still holds its position, then saves the play
     * flag and position for resumePlayback.
     */
    private fun pausePlayback() {
        reportWatchEvent()
        val player = PlayerRegistry.slot.current()
        playWhenReady = player?.F() ?: false

        resumePosition = player?.h0() ?: 0L
        player?.N(false) // Pause the player when paused
        player?.pause()
        sendPlayerEvent(mapOf("videoPlayerEvent" to "player_pause"))
    }




    /**
     * Restores the flag and position saved by pausePlayback; with no earlier pause, the values
     * from init are used.
     */
    private fun resumePlayback() {
        reportWatchEvent()
        val player = PlayerRegistry.slot.current()
        player?.N(playWhenReady)
        player?.w(resumePosition)
        player?.o()
        sendPlayerEvent(mapOf("videoPlayerEvent" to "player_resume"))
    }
    override fun getView(): View = playerView

    /**
     * Flutter disposes the view when Dart drops it or replaces it with another. The player stays in
     * the registry for the next view (Dart's dispose call on the channel releases it); this view's
     * callbacks go.
     */
    override fun dispose() {
        // unregisterNetworkCallback nulls its field, so a later releaseResources call does not
        // unregister twice.
        activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallback)
        unregisterNetworkCallback()
    }

    /**
     * Duration and watch time are whole seconds from Z() and h0(). For example, 125400 ms of
     * position gives "125".
     */
    private fun reportWatchEvent() {
        val videoUrl = creationParams?.get("url") as? String ?: ""

        // Text after the last slash, query string included; a url with no slash is used whole.
        val videoName = videoUrl.substringAfterLast("/")

        // Checked in order, so a url containing both .m3u8 and .mp4 counts as HLS.
        val videoType = when {
            videoUrl.contains(".m3u8") -> "HLS"
            videoUrl.contains(".mpd") -> "DASH"
            videoUrl.contains(".mp4") -> "MP4"
            else -> "Unknown"
        }

        val quality = currentQualityLabel()
        Log.i(logTag, "video type: $videoType, quality: $quality")

        val duration = PlayerRegistry.slot.current()?.Z() ?: 0L
        val seconds = duration / 1000

        val watchTime = (PlayerRegistry.slot.current()?.h0() ?: 0L) / 1000

        val videoWatchProperty = mapOf(
            "video_source" to videoType,
            "video_name" to videoName,
            "duration" to seconds.toString(),
            "watch_duration" to watchTime.toString(),
            "quality" to quality
        )

        // Skipped under one second of position: 900 ms divides to 0 and sends nothing.
        if (watchTime > 0) {
            sendPlayerEvent(mapOf("videoPlayerEvent" to "video_watch", "properties" to videoWatchProperty))
        }
    }

}
