/*
 * Emits the stored OTP send time for each Preferences snapshot, with 0 emitted while the key is
 * missing.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class VerifyOtpSentAtFlowCollector(
  private val downstream: FlowCollector<Long>
) : FlowCollector<Preferences> {
  /**
   * Any stored Long, including a negative one, passes through unchanged, and a stored 0 looks the
   * same as a missing key.
   */
  public override suspend fun emit(`value`: Preferences) {
    // Defaults to 0 while no OTP send time has been stored
    downstream.emit(`value`[UserDataStore.KEY_VERIFY_OTP_SENT_AT] ?: 0L)
  }
}
