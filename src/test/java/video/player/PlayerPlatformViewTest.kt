/*
 * Tests PlayerPlatformView end to end. Each test opens a video_player_view through RunningApp with
 * creation params. It then drives buttons, taps, the speed and quality sheets, lifecycle and
 * network changes. Finally it checks the held player, the PlayerView and the events sent toward
 * Dart. The player is read from PlayerRegistry and the view from the last created platform view,
 * so both follow the latest open. Apart from the unreachable-host case, the sources are local file
 * paths.
 */
package video.player

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ListView
import androidx.media3.ui.PlayerView
import com.tellevex.mycareer.MainActivity
import com.tellevex.mycareer.R
import com.tellevex.mycareer.RunningApp
import m3.m_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import w2.o_2
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PlayerPlatformViewTest {
    /** A 30 s HLS playlist. */
    private val playlist = "src/test/resources/sample.m3u8"
    private lateinit var app: RunningApp
    /**
     * This getter is re-read on each use, so after another open it gives whatever PlayerRegistry
     * holds at that moment. It throws when nothing is held.
     */
    private val player get() = PlayerRegistry.slot.current() as o_2
    /**
     * Also a getter, so it follows app.player, the view opened last.
     */
    private val playerView get() = app.player.getView() as PlayerView

    /**
     * Each call builds a new RunningApp, which empties the registry first; views from an earlier
     * open are not disposed. A url key in params would replace the url argument, since the params
     * come later in the map.
     */
    private fun open(url: String = playlist, vararg params: Pair<String, Any?>, launchedWith: Intent? = null): PlayerPlatformView {
        app = RunningApp(launchedWith)
        return app.open(mapOf("url" to url, *params))
    }

    private fun rows(list: ListView) = (0 until list.count).map { list.adapter.getItem(it) }
    /**
     * getView is called with no recycled view, so the checked state comes straight from the
     * adapter's selected index.
     */
    private fun checkedRows(list: ListView) = (0 until list.count).filter { (list.adapter.getView(it, null, list) as CheckedTextView).isChecked }
    /**
     * Takes the properties of the last video_watch message; this is null when none was sent.
     */
    private fun watchEvent() = app.toDart.map { it.second.arguments as Map<*, *> }.lastOrNull { it["videoPlayerEvent"] == "video_watch" }?.get("properties")

    @Test
    fun openBuildsAndRegistersAPlayerThatReportsItsStates() {
        open(playlist, "position" to 4000, "currentMediaIndex" to 0, "isPlayerPlaying" to false, "isSubtitlesVisible" to false,
            "isFullScreen" to false, "isOffline" to false, "selectedTrackIndex" to 0, "srtFileUrl" to "file:///subtitles.srt")
        // For a playable source, buffering starts and completes before player_ready, and
        // track_changed follows.
        assertEquals(listOf("initializePlayer", "video_buffer_start", "video_buffer_complete", "player_ready", "track_changed"), app.events())
        // Buffering took under a second here, and whole seconds are reported, so the value is 0
        // seconds.
        assertTrue(app.toDart.any { (it.second.arguments as Map<*, *>)["buffering_duration"] == "0 seconds" })
        assertEquals("application/x-mpegURL", player.mediaItem!!.mimeType)
        assertEquals("file:///subtitles.srt", player.mediaItem!!.subtitles.single().uri.toString())
        assertEquals(4000L, player.h0())
        assertEquals(30000L, player.Z())
        assertSame(player, playerView.player)
    }

    @Test
    fun anUnreachableHostReportsNoInternetAndAPlayerError() {
        // Binding port 0 and closing it at once leaves a local port with nothing listening, so the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        open("http://localhost:$closedPort/video.m3u8")
        // A refused connection reports both no_internet_connection and no_internet before
        // player_error and player_idle.
        assertEquals(listOf("initializePlayer", "video_buffer_start", "no_internet_connection", "no_internet", "player_error", "player_idle"), app.events())
    }

    @Test
    fun aViewOpenedWhileAPlayerIsRegisteredReattachesItAndTheDisposedOneLetsGo() {
        val firstView = open()
        val first = player
        // This is the same RunningApp, so the registry still holds the first player, and the
        // second view reattaches it instead of building another.
        val second = app.open(mapOf("url" to playlist))
        assertSame(first, PlayerRegistry.slot.current())
        assertSame(first, playerView.player)
        // The second view's buffering logo is hidden, and the count below shows that no second
        // initializePlayer ran.
        assertEquals(View.GONE, second.bufferingLogo.visibility)
        assertEquals(1, app.events().count { it == "initializePlayer" })
        // After the first view is disposed, one player_pause and one network callback remain. So
        // that view's listeners went with it, while the shared player stayed held.
        firstView.dispose()
        app.controller.pause()
        assertEquals(1, app.events().count { it == "player_pause" })
        assertEquals(1, shadowOf(app.connectivity).networkCallbacks.size)
    }

    @Test
    fun seekButtonsAndDoubleTapsMoveTenSecondsAndATapTogglesTheControls() {
        // Starting from 15000, ffwd goes to 25000 and rew back to 15000. A double tap at the left
        // edge then goes to 5000, and one at the right edge back to 15000. Each move is 10000 ms.
        open(playlist, "position" to 15000)
        app.click(R.id.exo_ffwd)
        assertEquals(25000L, player.h0())
        app.click(R.id.exo_rew)
        assertEquals(15000L, player.h0())
        // Each seek button has run exactly one animation for its one click.
        for (button in listOf(R.id.exo_ffwd, R.id.exo_rew)) assertEquals(1, shadowOf(playerView.findViewById<View>(button)).animations.size)
        app.tap(1f, 2)
        assertEquals(5000L, player.h0())
        app.tap(playerView.width - 1f, 2)
        assertEquals(15000L, player.h0())
        assertEquals(listOf("forward_seek", "rewind_seek", "rewind_seek", "forward_seek"), app.events().filter { it.toString().endsWith("_seek") })
        // The controls start shown, and each single tap below flips them.
        assertTrue(playerView.x())
        app.tap(1f, 1)
        assertFalse(playerView.x())
        app.tap(1f, 1)
        assertTrue(playerView.x())
    }

    @Test
    fun subtitleButtonTogglesSubtitlesOnlyWhenASubtitleUrlIsGiven() {
        open(playlist, "srtFileUrl" to "file:///subtitles.srt")
        val button = playerView.findViewById<ImageButton>(R.id.exo_customSubtitle)
        app.click(R.id.exo_customSubtitle)
        assertEquals(View.VISIBLE, playerView.subtitleView!!.visibility)
        assertEquals(R.drawable.exo_ic_subtitle_on, shadowOf(button.drawable).createdFromResId)
        app.click(R.id.exo_customSubtitle)
        assertEquals(View.GONE, playerView.subtitleView!!.visibility)
        assertEquals(R.drawable.exo_ic_subtitle_off, shadowOf(button.drawable).createdFromResId)
        assertEquals(listOf("subtitle_visible", "subtitle_gone"), app.events().filter { it.toString().startsWith("subtitle") })

        // This builds a fresh RunningApp and view without srtFileUrl, so nothing from the view
        // above carries over.
        open()
        val disabled = playerView.findViewById<ImageButton>(R.id.exo_customSubtitle)
        assertFalse(disabled.isEnabled)
        assertEquals(0.5f, disabled.alpha)
        assertTrue(player.mediaItem!!.subtitles.isEmpty())
    }

    @Test
    fun speedSheetListsTheSpeedsAndARowSetsOne() {
        open()
        val list = app.openSetting(R.id.playback_speed_option)
        assertEquals(listOf("0.5x", "0.75x", "1x", "1.25x", "1.5x", "2x"), rows(list))
        // Row 2, 1x, is checked before any choice is made.
        assertEquals(listOf(2), checkedRows(list))
        // Row 4 maps to 1.5x, and Dart is then told playbackSpeed changed 1.5.
        list.performItemClick(null, 4, 4)
        assertEquals(1.5f, player.c().r)
        assertEquals("playbackSpeed changed 1.5", app.events().last())
    }

    @Test
    fun qualitySheetListsSizesForOnlineHlsAndARowSetsTheSizeLimits() {
        open()
        val list = app.openSetting(R.id.quality_option)
        assertEquals(listOf("Auto", "Low (360p)", "Medium (480p)", "High (720p)", "Hd (1080p)"), rows(list))
        // Row 3 is High (720p). Its width and height, 1280 and 720, fill the parameters compared
        // below, and the event names both the old and new labels.
        list.performItemClick(null, 3, 3)
        val trackSelector = player.a() as m_2
        assertEquals(m_2.Parameters(1280, 720, 1280, 720), trackSelector.b())
        assertEquals("quality_changed from:old_quality:Auto to new_quality:High (720p)", app.events().last())
        val again = app.openSetting(R.id.quality_option)
        assertEquals(listOf(3), checkedRows(again))
        // Row 0, Auto, lifts the limit, so the maximum width and height return to Int.MAX_VALUE.
        again.performItemClick(null, 0, 0)
        assertEquals(Int.MAX_VALUE to Int.MAX_VALUE, trackSelector.b().maxVideoWidth to trackSelector.b().maxVideoHeight)
        assertEquals("quality_changed from:old_quality:High (720p) to new_quality:Auto", app.events().last())

        // An offline HLS source and a non-HLS url both offer only Auto.
        open(playlist, "isOffline" to true)
        assertEquals(listOf("Auto"), rows(app.openSetting(R.id.quality_option)))
        open("video.mp4")
        assertEquals(listOf("Auto"), rows(app.openSetting(R.id.quality_option)))
    }

    @Test
    fun fullscreenButtonTellsDartWithThePlayersState() {
        open(playlist, "position" to 5000, "isSubtitlesVisible" to true, "selectedTrackIndex" to 2)
        app.click(R.id.custom_fullscreen)
        assertEquals("openFullscreen", app.events().last())
        val (channel, call) = app.toDart.last()
        // Fullscreen goes out on its own fullScreen channel. It carries the state from open:
        // position 5000 comes back as a Long, with isSubtitlesVisible true and selectedTrackIndex
        // 2.
        assertEquals("fullScreen" to "fullScreen", channel to call.method)
        assertEquals(mapOf("fullscreen" to true, "position" to 5000L, "currentMediaIndex" to 0, "isPlayerPlaying" to false,
            "isSubtitlesVisible" to true, "selectedTrackIndex" to 2), call.arguments)
        app.click(R.id.custom_fullscreen)
        assertEquals("closeFullscreen", app.events().last())
        assertEquals(false, (app.toDart.last().second.arguments as Map<*, *>)["fullscreen"])
    }

    @Test
    fun pausingReportsTheWatchAndResumingRestoresThePlayer() {
        open(playlist, "isPlayerPlaying" to true)
        // 5000 ms on the clock while playing gives a watch_duration of 5. The duration is 30, the
        // playlist's length in seconds.
        app.play(5000)
        app.controller.pause()
        assertEquals(mapOf("video_source" to "HLS", "video_name" to "sample.m3u8", "duration" to "30", "watch_duration" to "5",
            "quality" to "default"), watchEvent())
        assertEquals("player_pause", app.events().last())
        assertFalse(player.T())
        // The 2000 ms that pass while paused don't move the position. resume brings back 5000 and
        // playing.
        app.play(2000)
        app.controller.resume()
        assertEquals(5000L, player.h0())
        assertTrue(player.T())
        assertEquals("player_resume", app.events().last())
    }

    @Test
    fun losingTheNetworkShowsTheSpinnerAndGettingItBackRestoresPlay() {
        val view = open(playlist, "isPlayerPlaying" to true)
        val playPause = playerView.findViewById<View>(R.id.exo_play_pause)
        app.network(false)
        // When offline, the spinner shows and play/pause becomes INVISIBLE, so it keeps its space
        // in the layout.
        assertEquals(View.VISIBLE to View.INVISIBLE, view.bufferingLogo.visibility to playPause.visibility)
        assertEquals("no_internet_connection", app.events().last())
        player.N(false)
        app.network(true)
        assertEquals(View.GONE to View.VISIBLE, view.bufferingLogo.visibility to playPause.visibility)
        assertTrue(player.T())
    }

    @Test
    fun disposeReleasesThePlayerAndStateIsSavedWhileOneIsRegistered() {
        open(playlist, "position" to 7000, "isPlayerPlaying" to true)
        val saved = Bundle()
        app.controller.saveInstanceState(saved)
        // resumeWindow is read with a default of -1, so a missing key fails the check; getInt's
        // default of 0 would have passed.
        assertEquals(Triple(0, 7000L, true), Triple(saved.getInt("resumeWindow", -1), saved.getLong("resumePosition"), saved.getBoolean("playerOnPlay")))

        assertEquals("success null", app.call("TellevexVideoDispose", "dispose").answer)
        assertNull(PlayerRegistry.slot.current())
        assertNull(playerView.player)
        // Disposing also unregisters the network callback.
        assertTrue(shadowOf(app.connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun aViewTakesOverTheLaunchingIntentsPlayerExtras() {
        // The launching intent's playerFullscreen true wins over isFullScreen false in the params,
        // so the first click closes fullscreen instead of opening it.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("playerFullscreen", true)
        open(playlist, "isFullScreen" to false, launchedWith = intent)
        app.click(R.id.custom_fullscreen)
        assertEquals("closeFullscreen", app.events().last())
    }

    @Test
    fun mimeTypeAndWatchSourceFollowTheUrlAndAWatchUnderASecondIsNotSent() {
        // The MIME type and source follow the url's extension: mpd gives DASH and mp4 gives MP4.
        // Any other extension, such as webm, falls back to application/mp4 with the source
        // Unknown.
        for ((url, mimeType, source) in listOf(Triple("video.mpd", "application/dash+xml", "DASH"),
                Triple("video.mp4", "application/mp4", "MP4"), Triple("video.webm", "application/mp4", "Unknown"))) {
            // No clock time passes here, yet a start position of 2000 ms is enough for the pause
            // to send a video_watch; the 999 ms below sends none.
            open(url, "position" to 2000)
            assertEquals(mimeType, player.mediaItem!!.mimeType)
            app.controller.pause()
            assertEquals(source, (watchEvent() as Map<*, *>)["video_source"])
        }
        open(playlist, "position" to 999)
        app.controller.pause()
        assertNull(watchEvent())
        // Formatting drops the fraction, so 2500 ms gives 2 seconds and 999 ms gives 0 seconds.
        assertEquals("2 seconds" to "0 seconds", app.player.formatBufferingDuration(2500) to app.player.formatBufferingDuration(999))
    }

    @Test
    fun speedAndQualityRowMappings() {
        open()
        // Each speed row maps in order to 0.5 through 2, and reopening the sheet checks the row
        // just picked.
        listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEachIndexed { row, speed ->
            app.openSetting(R.id.playback_speed_option).performItemClick(null, row, 0)
            assertEquals(speed, player.c().r)
            assertEquals(listOf(row), checkedRows(app.openSetting(R.id.playback_speed_option)))
        }
        listOf(640 to 360, 854 to 480, 1280 to 720, 1920 to 1080).forEachIndexed { row, (width, height) ->
            app.openSetting(R.id.quality_option).performItemClick(null, row + 1, 0)
            assertEquals(m_2.Parameters(width, height, width, height), (player.a() as m_2).b())
        }
    }
}
