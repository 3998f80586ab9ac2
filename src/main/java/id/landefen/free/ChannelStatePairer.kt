/*
 * Its suspend two-argument shape fits a flow combine transform. The pair holds the channel first
 * and the state second.
 */
package id.landefen.free

import id.landefen.free.data.PttConnectionState

// Combines the channel number and the connection state into a pair.
internal class ChannelStatePairer {
    /**
     * Nothing is awaited here; 3 and a state give Pair(3, state).
     */
    suspend operator fun invoke(value: Int, state: PttConnectionState): Pair<Int, PttConnectionState> {
        return value to state
    }
}
