// Stand-in for media3's common types under the short names that the app's build gives them (the
// player and its view are not on this machine): the Player interface a1_2 with its listener, the
// tracks a2_2, the playback exception x0_2, the media item e0_2 and its metadata p0_2. They keep
// what they are given; w2.o_2 is the player.
package p2

import android.net.Uri

interface a1_2 {
    /** Player.Listener: every callback does nothing unless overridden. */
    interface d_2 {
        fun w(player: a1_2, events: c_2) {}
        fun T(error: x0_2) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun E(tracks: a2_2) {}
    }

    /** Player.Events, given to [d_2.w] after each change. */
    class c_2

    fun V(): Int
    fun h0(): Long
    fun Z(): Long
    fun T(): Boolean
    fun F(): Boolean
    fun N(playWhenReady: Boolean)
    fun o()
    fun pause()
    fun w(positionMs: Long)
    fun D(mediaItemIndex: Int, positionMs: Long)
    fun s(mediaItem: e0_2)
    fun k()
    fun release()
    fun v(listener: d_2)
    fun y(listener: d_2)
    fun c(): PlaybackParameters
    fun x(speed: Float)
    fun d(): VideoFormat?
    fun R(): a2_2
    fun o0(parameters: m3.m_2.Parameters)
    fun a(): Any?
}

class PlaybackParameters(@JvmField val r: Float)

class VideoFormat(@JvmField val H: Int, @JvmField val I: Int)

class x0_2(message: String, cause: Throwable?, @JvmField val r: Int) : Exception(message, cause)

class a2_2(private val groups: List<a_2>) {
    fun b() = groups

    class a_2(private val type: Int) {
        fun d() = type
    }
}

class p0_2(val title: CharSequence?) {
    class b_2 {
        private var title: CharSequence? = null
        fun m0(title: CharSequence) = apply { this.title = title }
        fun H() = p0_2(title)
    }
}

class e0_2(val uri: Uri, val mimeType: String?, val metadata: p0_2?, val subtitles: List<k_2>) {
    class c_2 {
        /**
         * With no URI set, the item holds an empty Uri here, while media3's builder leaves the
         * item without a local configuration.
         */
        private var uri = Uri.EMPTY
        private var mimeType: String? = null
        private var metadata: p0_2? = null
        private var subtitles = listOf<k_2>()
        fun i(uri: String) = apply { this.uri = Uri.parse(uri) }
        fun e(mimeType: String) = apply { this.mimeType = mimeType }
        fun d(metadata: p0_2) = apply { this.metadata = metadata }
        fun f(subtitles: List<k_2>) = apply { this.subtitles = subtitles }
        fun a() = e0_2(uri, mimeType, metadata, subtitles)
    }

    class k_2(val uri: Uri, val mimeType: String?, val language: String?, val selectionFlags: Int) {
        class a_2(private val uri: Uri) {
            private var mimeType: String? = null
            private var language: String? = null
            private var selectionFlags = 0
            fun n(mimeType: String) = apply { this.mimeType = mimeType }
            fun m(language: String) = apply { this.language = language }
            fun p(selectionFlags: Int) = apply { this.selectionFlags = selectionFlags }
            fun i() = k_2(uri, mimeType, language, selectionFlags)
        }
    }
}
