/*
 * Keeps at most one player in a process-wide singleton, slot. attach replaces the held player or
 * clears it with null, and both current and the companion's player read the same field back.
 */
package video.player

import p2.a1_2

/**
 * Holds the one player that outlives the platform views showing it: a view created while a player
 * is held reattaches it instead of building another.
 */
class PlayerRegistry private constructor() {
    private var player: a1_2? = null

    fun current(): a1_2? = player

    /** Holds [player] from now on; null empties the registry. */
    fun attach(player: a1_2?) {
        this.player = player
    }

    companion object {
        val slot = PlayerRegistry()

        /** The held player, for MainActivity's saved state. */
        val player: a1_2? get() = slot.current()
    }
}
