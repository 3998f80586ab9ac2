package id.landefen.free.data

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class UserDataStore(private val context: Context) {

    private companion object {
        val KEY_DM_PIN_HASH = stringPreferencesKey("dm_pin_hash_v1")
        val KEY_DM_PIN_SALT = stringPreferencesKey("dm_pin_salt_v1")
        val KEY_DM_PIN_LOCK_UNTIL = longPreferencesKey("dm_pin_lock_until")

        fun cleanLocationPart(value: String?): String {
            val cleaned = value?.trim().orEmpty()
            return when {
                cleaned.equals("Tidak diketahui", ignoreCase = true) -> ""
                cleaned.equals("Lokasi tidak diketahui", ignoreCase = true) -> ""
                else -> cleaned
            }
        }

    }

    /**
     * Enabled only when both hash and salt are present and non-blank.
     */
    suspend fun isDmPinEnabled(): Boolean {
        return !context.dataStore.data.first()[KEY_DM_PIN_HASH].isNullOrBlank() &&
            !context.dataStore.data.first()[KEY_DM_PIN_SALT].isNullOrBlank()
    }

    suspend fun setDmPin(pin: String): Boolean {
        // Only 4 to 8 ASCII digits are accepted. Anything else returns false and leaves the stored
        // PIN untouched.
        if (!pin.matches(Regex("\\d{4,8}"))) return false
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = withContext(Dispatchers.Default) { pinHash(pin, salt) }
        // Salt and hash are written in one edit so they always match. Any old lock is dropped with
        // them.
        context.dataStore.edit { prefs ->
            prefs[KEY_DM_PIN_SALT] = Base64.encodeToString(salt, Base64.NO_WRAP)
            prefs[KEY_DM_PIN_HASH] = Base64.encodeToString(hash, Base64.NO_WRAP)
            prefs.remove(KEY_DM_PIN_LOCK_UNTIL)
        }
        return true
    }

    suspend fun clearDmPin() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_DM_PIN_HASH)
            prefs.remove(KEY_DM_PIN_SALT)
            prefs.remove(KEY_DM_PIN_LOCK_UNTIL)
        }
    }

    suspend fun verifyDmPin(pin: String): DmPinCheck {
        val prefs = context.dataStore.data.first()
        val storedHash = prefs[KEY_DM_PIN_HASH] ?: return DmPinCheck.NotConfigured
        val storedSalt = prefs[KEY_DM_PIN_SALT] ?: return DmPinCheck.NotConfigured

        val now = System.currentTimeMillis()
        val lockUntil = prefs[KEY_DM_PIN_LOCK_UNTIL] ?: 0L
        // Checked before hashing, so attempts during a lock never reach the hash. Example: 1500 ms
        // left gives (1500 + 999) / 1000 = 2 seconds.
        if (lockUntil > now) {
            // Remaining lock time, rounded up to whole seconds
            val seconds = ((lockUntil - now + 999L) / 1000L).toInt()
            return DmPinCheck.Locked(seconds)
        }

        // Stored values that fail to decode are reported as NotConfigured, not as a wrong PIN.
        val salt = runCatching { Base64.decode(storedSalt, Base64.NO_WRAP) }.getOrNull()
            ?: return DmPinCheck.NotConfigured
        val incomingHash = withContext(Dispatchers.Default) { pinHash(pin, salt) }
        val expectedHash = runCatching { Base64.decode(storedHash, Base64.NO_WRAP) }.getOrNull()
            ?: return DmPinCheck.NotConfigured
        // Compares the full arrays without stopping at the first differing byte.
        val matches = MessageDigest.isEqual(expectedHash, incomingHash)
        if (matches) {
            context.dataStore.edit { next -> next.remove(KEY_DM_PIN_LOCK_UNTIL) }
            return DmPinCheck.Success
        }

        // Any mismatch writes a lock 30 seconds ahead, so a wrong PIN is always answered with
        // Locked(30).
        var lockedNow = false
        context.dataStore.edit { next ->
            next[KEY_DM_PIN_LOCK_UNTIL] = now + 30_000L
            lockedNow = true
        }
        return if (lockedNow) DmPinCheck.Locked(30) else DmPinCheck.Incorrect
    }

}
