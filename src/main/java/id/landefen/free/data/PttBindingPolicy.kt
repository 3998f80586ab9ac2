/*
 * Stateless filter that decides from raw key-event fields whether a press is accepted.
 */
package id.landefen.free.data

import android.view.KeyEvent

internal object PttBindingPolicy {
    fun accepts(
        action: Int,
        repeat: Int,
        downTime: Long,
        startedAt: Long,
        reserved: Boolean
    ): Boolean {
        // Only a first ACTION_DOWN press (repeat 0) made at or after startedAt, and not reserved,
        // returns true.
        return action == KeyEvent.ACTION_DOWN &&
            repeat == 0 &&
            downTime >= startedAt &&
            !reserved
    }
}
