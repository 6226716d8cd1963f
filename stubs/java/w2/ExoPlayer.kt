// Stand-in for media3's ExoPlayer under the short name w2.o_2 that the app's build gives it (the
// player is not on this machine). It decodes and shows nothing. Prepared, it opens its media item's
// URI (a file, or http) and reports what a player would: buffering, then ready with one video track
// group, or a playback error and idle when the URI can't be opened. The duration is the sum of an
// HLS playlist's #EXTINF lines, else unknown; while ready and playing, the position runs on
// SystemClock at the set speed, and reaching the duration ends playback.
package w2

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import m3.m_2
import p2.PlaybackParameters
import p2.VideoFormat
import p2.a1_2
import p2.a2_2
import p2.e0_2
import p2.x0_2
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

class o_2 private constructor(private val trackSelector: m_2?) : a1_2 {
    class b_2(context: Context) {
        private var trackSelector: m_2? = null
        fun l(trackSelector: m_2) = apply { this.trackSelector = trackSelector }
        fun f() = o_2(trackSelector)
    }

    var mediaItem: e0_2? = null
        private set
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<a1_2.d_2>()
    private var state = 1
    private var playWhenReady = false
    private var speed = 1f
    private var mediaItemIndex = 0
    private var duration = TIME_UNSET
    private var tracks = a2_2(emptyList())
    /** The position at the time [since], from which it runs on while playing. */
    private var position = 0L
    private var since = 0L
    private val reachEnd = Runnable { change { setState(4) } }

    override fun V() = mediaItemIndex

    override fun h0(): Long {
        val now = if (T()) position + ((SystemClock.elapsedRealtime() - since) * speed).toLong() else position
        return if (duration == TIME_UNSET) now else minOf(now, duration)
    }

    override fun Z() = duration
    override fun T() = state == 3 && playWhenReady
    override fun F() = playWhenReady
    override fun N(playWhenReady: Boolean) = change { this.playWhenReady = playWhenReady }
    override fun o() = N(true)
    override fun pause() = N(false)
    override fun w(positionMs: Long) = D(mediaItemIndex, positionMs)

    override fun D(mediaItemIndex: Int, positionMs: Long) = change {
        this.mediaItemIndex = mediaItemIndex
        position = maxOf(positionMs, 0)
        if (state >= 3) setState(if (duration != TIME_UNSET && position >= duration) 4 else 3)
    }

    override fun s(mediaItem: e0_2) {
        // Only stores the item: position, index and state stay as they were, whereas media3's
        // setMediaItem also resets the position.
        this.mediaItem = mediaItem
    }

    override fun k() {
        if (state != 1) return
        setState(2)
        val opened = open(mediaItem!!.uri)
        handler.post {
            if (opened is x0_2) {
                notify { it.T(opened) }
                setState(1)
            } else {
                duration = opened as Long
                change { setState(3) }
                tracks = a2_2(listOf(a2_2.a_2(2)))
                notify { it.E(tracks) }
            }
        }
    }

    override fun release() {
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        state = 1
    }

    override fun v(listener: a1_2.d_2) {
        listeners += listener
    }

    override fun y(listener: a1_2.d_2) {
        listeners -= listener
    }

    override fun c() = PlaybackParameters(speed)
    /**
     * Any speed is taken here, zero or below too; media3 throws IllegalArgumentException for a
     * speed that is not above zero.
     */
    override fun x(speed: Float) = change { this.speed = speed }
    override fun d(): VideoFormat? = null
    override fun R() = tracks

    override fun o0(parameters: m_2.Parameters) {
        // With no selector given to the builder, the parameters are dropped here, whereas media3's
        // builder makes a default track selector that takes them.
        trackSelector?.parameters = parameters
    }

    override fun a() = trackSelector

    /** Makes a change from the position reached now, then sets when playing will reach the end. */
    private fun change(block: () -> Unit) {
        position = h0()
        since = SystemClock.elapsedRealtime()
        block()
        handler.removeCallbacks(reachEnd)
        if (T() && duration != TIME_UNSET) handler.postDelayed(reachEnd, ((duration - position) / speed).toLong())
    }

    private fun setState(state: Int) {
        if (this.state == state) return
        this.state = state
        notify { it.onPlaybackStateChanged(state) }
    }

    private fun notify(event: (a1_2.d_2) -> Unit) = listeners.toList().forEach {
        event(it)
        // Events is sent after every callback and carries no flags, whereas media3 sends one
        // onEvents per batch that names what changed.
        it.w(this, a1_2.c_2())
    }

    /** The duration that opening [uri] gives, or the error that a player would report. */
    private fun open(uri: Uri): Any = try {
        val stream = if (uri.scheme == null) File(uri.toString()).inputStream()
        else URL(uri.toString()).openConnection().apply { connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS }.getInputStream()
        stream.bufferedReader().use { reader ->
            if (!uri.toString().contains(".m3u8")) TIME_UNSET
            else reader.lineSequence().filter { it.startsWith("#EXTINF:") }
                .sumOf { it.substring(8).substringBefore(',').toDouble() * 1000 }.toLong()
        }
    } catch (e: IOException) {
        val code = when (e) {
            is ConnectException, is UnknownHostException -> 2001
            is SocketTimeoutException -> 2002
            is FileNotFoundException -> 2005
            else -> 2000
        }
        x0_2(e.toString(), e, code)
    }

    private companion object {
        const val TIME_UNSET = Long.MIN_VALUE + 1
        const val TIMEOUT_MS = 8000
    }
}
