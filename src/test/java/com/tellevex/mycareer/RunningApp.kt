/*
 * Drives MainActivity under Robolectric the way Dart and a user would. It launches the activity
 * through setup and keeps the engine's messenger and its record of messages sent toward Dart. It
 * then offers channel calls, platform-view creation, clicks, taps, settings sheets, network
 * changes and clock advances. Every action ends by running the main looper, so callers can assert
 * right after it returns. Only the most recently opened view is tracked in player.
 */
package com.tellevex.mycareer

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import io.flutter.plugin.common.DartReply
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import video.player.PlayerPlatformView
import video.player.PlayerRegistry
import java.time.Duration

/**
 * MainActivity launched as Android launches it, with Dart's part and a person's taps played through
 * the Flutter stand-in. The tests and the start example share it.
 */
class RunningApp(intent: Intent? = null) {
    init {
        PlayerRegistry.slot.attach(null) // as in a new process, whatever an earlier test left
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so the engine and its handlers
     * exist by the next line.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val engine = controller.get().flutterEngine!!
    /**
     * A list of channel-and-call pairs in send order; events and StartExample's show read it.
     */
    val toDart = engine.dartExecutor.binaryMessenger.toDart
    val connectivity = controller.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    lateinit var player: PlayerPlatformView
    /**
     * Counts up from 0, so each view created through open gets a fresh id.
     */
    private var views = 0

    fun call(channel: String, method: String, arguments: Any? = null) = DartReply().also {
        engine.dartExecutor.binaryMessenger.send(channel, method, arguments, it)
        idle()
    }

    /** Dart creates a video_player_view; what its player reports has arrived when this returns. */
    fun open(params: Map<String, Any?>): PlayerPlatformView {
        player = engine.platformViewsController.createView("video_player_view", views++, params) as PlayerPlatformView
        idle()
        return player
    }

    /**
     * Keeps only videoPlayerEvent messages, reduced to the value under their videoPlayerEvent
     * argument key.
     */
    fun events() = toDart.filter { it.first == "videoPlayerEvent" }.map { (it.second.arguments as Map<*, *>)["videoPlayerEvent"] }

    fun click(id: Int) {
        player.getView().findViewById<View>(id).performClick()
        idle()
    }

    /** Settings, then [option]: the list of the sheet that opens. */
    fun openSetting(option: Int): ListView {
        click(R.id.exo_settings)
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
        idle()
        // This assumes the sheet's content is a ListView and the first child of the frame with the
        // id design_bottom_sheet.
        return ShadowDialog.getLatestDialog().findViewById<FrameLayout>(R.id.design_bottom_sheet).getChildAt(0) as ListView
    }

    /** One or two taps at [x], as a person's finger gives them. */
    fun tap(x: Float, times: Int) {
        val start = SystemClock.uptimeMillis()
        repeat(times) {
            // Taps start 150 ms apart and each lasts 50 ms. For two taps the downs are at start
            // and start+150, and the ups at start+50 and start+200.
            val down = start + it * 150
            player.getView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10f, 0))
            player.getView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, 10f, 0))
        }
        // The extra 300 ms on the clock lets callbacks posted with a delay of up to that long run
        // before the caller asserts.
        play(300)
    }

    fun network(available: Boolean) {
        // The same network object, id 1, is reported to every registered callback.
        val network = ShadowNetwork.newInstance(1)
        shadowOf(connectivity).networkCallbacks.forEach { if (available) it.onAvailable(network) else it.onLost(network) }
        idle()
    }

    /** Lets [ms] pass on the device's clock. */
    fun play(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * idle runs only work that is already due. play also advances the clock, so delayed work falls
     * due as well.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
