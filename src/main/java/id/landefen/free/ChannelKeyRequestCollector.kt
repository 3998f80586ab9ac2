/*
 * Passes each non-null channel key request from a flow to the activity's key dialog and skips
 * nulls.
 */
package id.landefen.free

import id.landefen.free.data.ChannelKeyRequest
import kotlinx.coroutines.flow.FlowCollector

class ChannelKeyRequestCollector(private val activity: MainActivity) : FlowCollector<ChannelKeyRequest?> {
    override suspend fun emit(value: ChannelKeyRequest?) {
        if (value != null) {
            activity.showChannelKeyDialog(value)
        }
    }
}
