// Stand-in for media3's track selection under the short names that the app's build gives them (the
// player is not on this machine): m_2 is the DefaultTrackSelector, which keeps the parameters that
// the player is given, and a_2.b_2 the adaptive selection factory. No track is chosen, as nothing
// is decoded.
package m3

import android.content.Context

class a_2 {
    class b_2
}

class m_2(context: Context, factory: a_2.b_2) {
    internal var parameters = Parameters(0, 0, Int.MAX_VALUE, Int.MAX_VALUE)

    fun b() = parameters

    data class Parameters(val minVideoWidth: Int, val minVideoHeight: Int, val maxVideoWidth: Int, val maxVideoHeight: Int) {
        fun F() = Builder(this)
    }

    class Builder(private var parameters: Parameters) {
        /** As media3's clearVideoSizeConstraints: the maximum size alone is lifted. */
        fun k0() = J(Int.MAX_VALUE, Int.MAX_VALUE)
        fun J(width: Int, height: Int) = apply { parameters = parameters.copy(maxVideoWidth = width, maxVideoHeight = height) }
        fun F0(width: Int, height: Int) = apply { parameters = parameters.copy(minVideoWidth = width, minVideoHeight = height) }
        fun B() = parameters
    }
}
