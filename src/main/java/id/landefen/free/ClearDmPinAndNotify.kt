/*
 * Clears the stored DM PIN, shows a confirmation toast, then runs onChanged so the caller can
 * refresh.
 */
package id.landefen.free

import android.widget.Toast
import id.landefen.free.data.UserDataStore

internal suspend fun clearDmPinAndNotify(
    store: UserDataStore,
    activity: MainActivity,
    onChanged: () -> Unit
) {
    store.clearDmPin()
    Toast.makeText(activity, "Kunci pesan dimatikan", Toast.LENGTH_SHORT).show()
    onChanged()
}
