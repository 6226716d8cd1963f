// Stand-in for media3-ui's PlayerView (the player and its view are not on this machine): a frame
// with the view layout, that is the subtitle view, the buffering spinner and the control layout
// that the app's resources give. It draws no video; the play/pause button plays or pauses the
// player, as the real controls do.
package androidx.media3.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import p2.a1_2

class PlayerView(context: Context) : FrameLayout(context) {
    var player: a1_2? = null
    /**
     * This is only stored here, whereas in media3 setting it to false hides the controls and stops
     * touches from showing them.
     */
    var useController = true
    val subtitleView: View?
    private val controller: View

    init {
        LayoutInflater.from(context).inflate(R.layout.exo_player_view, this)
        subtitleView = findViewById(R.id.exo_subtitles)
        controller = findViewById(R.id.exo_controller)
        findViewById<View>(R.id.exo_play_pause).setOnClickListener { player?.run { N(!F()) } }
    }

    /** Whether the controls are shown. */
    fun x() = controller.visibility == View.VISIBLE

    fun w() {
        controller.visibility = View.GONE
    }

    fun G() {
        controller.visibility = View.VISIBLE
    }
}
