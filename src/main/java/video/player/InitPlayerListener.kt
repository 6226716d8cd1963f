/*
 * Registers as a player listener but does nothing when w is called.
 */
package video.player

import p2.a1_2

class InitPlayerListener : a1_2.d_2 {
    override fun w(player: a1_2, events: a1_2.c_2) {}
}
