/*
 * Exposes the stored OTP send time as a Long flow by wrapping each collector in a
 * VerifyOtpSentAtFlowCollector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class VerifyOtpSentAtFlow(
  private val upstream: Flow<Preferences>
) : Flow<Long> {
  public override suspend fun collect(collector: FlowCollector<Long>) {
    // The collector runs in the caller's coroutine, with no buffering or context switch added
    // here.
    upstream.collect(VerifyOtpSentAtFlowCollector(collector))
  }
}
