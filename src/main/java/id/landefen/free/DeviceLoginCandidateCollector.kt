/*
 * Every emitted candidate, null included, goes straight to MainActivity.showDeviceLoginCandidate,
 * so the dialog follows the flow's latest value.
 */
package id.landefen.free

import id.landefen.free.net.DeviceLoginCandidate
import kotlinx.coroutines.flow.FlowCollector

/** Offers the account this device is bound to in the login dialog, or withdraws it when null. */
internal class DeviceLoginCandidateCollector(private val activity: MainActivity) : FlowCollector<DeviceLoginCandidate?> {
    override suspend fun emit(value: DeviceLoginCandidate?) {
        activity.showDeviceLoginCandidate(value)
    }
}
