/*
 * Turns player callbacks into view changes on the PlayerPlatformView it is given and into event
 * maps sent through that view's sendPlayerEvent. The isBuffering flag and bufferingStartTime pair
 * a state-2 callback with the next state-3 callback. That way each buffering spell sends one
 * buffer_start and one buffer_complete event, and the view formats the elapsed time. An error
 * clears the flag, so a ready state after an error reports no duration.
 */
package video.player

import android.util.Log
import android.view.View
import android.widget.ImageButton
import p2.a1_2
import p2.a2_2
import p2.x0_2

class PlaybackStateListener(
    private val playerView: PlayerPlatformView,
    private val playPauseButton: ImageButton
) : a1_2.d_2 {

    /**
     * True from the first state-2 callback until the next state-3 callback or error.
     */
    private var isBuffering = false
    /**
     * Wall-clock millis stamped when buffering starts; only read while isBuffering is true.
     */
    private var bufferingStartTime: Long = 0

    /**
     * Clears the buffering flag and posts the buffering look to the UI thread. It then takes the
     * no-connection path or shows the play button depending on the error's r code, and finally
     * sends player_error with the message, which may be null.
     */
    override fun T(error: x0_2) {
        Log.e(playerView.logTag, "Error during playback", error)
        isBuffering = false

        playerView.activity.runOnUiThread {
            showBufferingState(playerView, this)
        }

        // Check if the error is related to network issues
        if (error.r == 2001 || error.r == 2002) {
            // Handle no network error specifically
            playerView.showNoConnection()
            playerView.sendPlayerEvent(mapOf("videoPlayerEvent" to "no_internet"))
        } else {
            // Handle other types of errors
            playerView.bufferingLogo.visibility = View.GONE
            playPauseButton.visibility = View.VISIBLE
        }
        playerView.sendPlayerEvent(mapOf("videoPlayerEvent" to "player_error", "error_message" to error.message))
        Log.e(playerView.logTag, "Error during playback", error)
    }

    /**
     * The log strings label the four integer states idle, buffering, ready and ended; other values
     * are only logged.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        val stateString: String = when (playbackState) {
            1 -> {
                playerView.sendPlayerEvent(mapOf("videoPlayerEvent" to "player_idle"))
                playPauseButton.visibility = View.VISIBLE
                "ExoPlayer.STATE_IDLE -"
            }
            2 -> {
                // Only the first buffering callback of a spell stamps the time: callbacks at 1000
                // and 1500 ms keep the start at 1000.
                if (!isBuffering) {
                    isBuffering = true
                    bufferingStartTime = System.currentTimeMillis()
                    playerView.sendPlayerEvent(mapOf("videoPlayerEvent" to "video_buffer_start"))
                }
                playerView.bufferingLogo.visibility = View.VISIBLE
                playPauseButton.visibility = View.INVISIBLE
                "ExoPlayer.STATE_BUFFERING -"
            }
            3 -> {
                if (isBuffering) {
                    isBuffering = false
                    val bufferingEndTime = System.currentTimeMillis()
                    // Example: start 5000 and end 7300 give 2300 ms, which the view formats as "2
                    // seconds".
                    val bufferingDuration = bufferingEndTime - bufferingStartTime
                    val formattedDuration = playerView.formatBufferingDuration(bufferingDuration)
                    playerView.sendPlayerEvent(mapOf("videoPlayerEvent" to "video_buffer_complete", "buffering_duration" to formattedDuration))
                }
                playerView.bufferingLogo.visibility = View.GONE
                playPauseButton.visibility = View.VISIBLE
                // Sent on every state-3 callback, whether or not buffering came before it.
                playerView.sendPlayerEvent(mapOf("videoPlayerEvent" to "player_ready"))
                "ExoPlayer.STATE_READY -"
            }
            4 -> {
                playerView.sendPlayerEvent(mapOf("videoPlayerEvent" to "player_end"))
                playPauseButton.visibility = View.VISIBLE
                "ExoPlayer.STATE_ENDED -"
            }
            else -> "UNKNOWN_STATE -"
        }
        Log.d(playerView.logTag, "changed state to $stateString")
    }

    private fun showBufferingState(playerView: PlayerPlatformView, playbackStateListener: PlaybackStateListener) {
        playerView.bufferingLogo.visibility = View.VISIBLE
        playbackStateListener.playPauseButton.visibility = View.INVISIBLE
    }

    /**
     * The event carries no track details; the a2_2 value is only logged.
     */
    override fun E(tracks: a2_2) {
        playerView.sendPlayerEvent(mapOf("videoPlayerEvent" to "track_changed"))
        Log.d(playerView.logTag,"track changed $tracks")
    }
}
