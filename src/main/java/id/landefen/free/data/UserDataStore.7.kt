package id.landefen.free.data

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

class UserDataStore(private val context: Context) {

    companion object {
        internal val KEY_ROLE = stringPreferencesKey("user_role")
        internal val KEY_CUSTOM_ID_EXPIRE = stringPreferencesKey("user_custom_id_expire")
        internal val KEY_CUSTOM_ID_ACTIVE = booleanPreferencesKey("user_custom_id_active")
        internal val KEY_DM_CAN_SEND   = booleanPreferencesKey("user_dm_can_send")

        private const val dmPendingDraftMaxEntries = 64
        private const val dmPendingDraftMaxLocalIdLength = 160
        private const val dmPendingDraftMaxBodyLength = 16384

        // Teks lokasi yang tidak diketahui dikosongkan.
        internal fun cleanLocationPart(value: String?): String {
            val text = (value ?: "").trim()
            return if (!text.equals("Tidak diketahui", ignoreCase = true) &&
                !text.equals("Lokasi tidak diketahui", ignoreCase = true)
            ) text else ""
        }
    }

    suspend fun acknowledgeDmPendingDraft(peerId: Int, localId: String): DmPendingDraftAckResult {
        if (peerId <= 0 || localId.isBlank() || localId.length > dmPendingDraftMaxLocalIdLength) {
            // Invalid input acknowledges nothing. The current draft is still returned so the
            // caller can restore it, or an empty string when the peer is invalid.
            return DmPendingDraftAckResult(false, null, if (peerId > 0) getDmDraft(peerId) else "")
        }
        var result = DmPendingDraftAckResult(false, null, "")
        context.dataStore.edit { prefs ->
            val pendingKey = dmPendingDraftsKey(peerId)
            val pending = decodePendingDrafts(prefs[pendingKey]).toMutableList()
            val index = pending.indexOfFirst { it.localId == localId }
            val draftKey = dmDraftKey(peerId)
            if (index < 0) {
                // Writing the decoded list back also drops entries that failed decoding and merges
                // duplicate local ids.
                if (pending.isEmpty()) prefs.remove(pendingKey)
                else prefs[pendingKey] = encodePendingDrafts(pending)
                result = DmPendingDraftAckResult(false, null, prefs[draftKey] ?: "")
                return@edit
            }

            val acknowledged = pending.removeAt(index)
            if (pending.isEmpty()) prefs.remove(pendingKey)
            else prefs[pendingKey] = encodePendingDrafts(pending)

            val currentStoredDraft = prefs[draftKey] ?: ""
            // The draft is replaced only while it still holds the acknowledged text. A draft
            // edited since then is kept.
            if (currentStoredDraft == acknowledged.body) {
                // Falls back to the newest remaining pending body, so the text of a still
                // unconfirmed message is not lost.
                val replacement = pending.lastOrNull()?.body.orEmpty()
                if (replacement.isBlank()) prefs.remove(draftKey)
                else prefs[draftKey] = replacement
            }
            result = DmPendingDraftAckResult(true, acknowledged.body, prefs[draftKey] ?: "")
        }
        return result
    }

    suspend fun getDmPendingDrafts(peerId: Int): List<DmPendingDraft> {
        if (peerId <= 0) return emptyList()
        return decodePendingDrafts(context.dataStore.data.first()[dmPendingDraftsKey(peerId)])
    }

    private fun isValidPendingDraft(peerId: Int, localId: String, body: String): Boolean {
        return peerId > 0 &&
            localId.isNotBlank() &&
            localId.length <= dmPendingDraftMaxLocalIdLength &&
            body.length <= dmPendingDraftMaxBodyLength
    }

    private fun decodePendingDrafts(raw: String?): List<DmPendingDraft> {
        if (raw.isNullOrBlank()) return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val unique = linkedMapOf<String, DmPendingDraft>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            if (!item.has("local_id") || item.isNull("local_id") || !item.has("body") || item.isNull("body")) continue
            val localId = item.optString("local_id", "")
            val body = item.optString("body", "")
            // Peer 1 is passed only to satisfy the peer check, because stored entries carry no
            // peer.
            if (isValidPendingDraft(1, localId, body)) {
                // Removing first moves a repeated local id to the end, so its last occurrence wins
                // and counts as newest.
                unique.remove(localId)
                unique[localId] = DmPendingDraft(localId, body)
            }
        }
        // Only the newest 64 entries survive, matching the cap applied when encoding.
        return unique.values.toList().takeLast(dmPendingDraftMaxEntries)
    }

    private fun encodePendingDrafts(pending: List<DmPendingDraft>): String {
        val array = JSONArray()
        pending.takeLast(dmPendingDraftMaxEntries).forEach { draft ->
            array.put(JSONObject().put("local_id", draft.localId).put("body", draft.body))
        }
        return array.toString()
    }

    /** Menentukan apakah pengguna boleh mengirim DM. */
    suspend fun canSendDm(): Boolean {
        val prefs = context.dataStore.data.first()
        // Prioritas: nilai izin kirim DM yang tersimpan.
        prefs[KEY_DM_CAN_SEND]?.let { return it }
        // Fallback: turunkan dari role dan status custom id.
        val role = (prefs[KEY_ROLE] ?: "user").lowercase().trim()
        if (role == "admin" || role == "admin_global") return true
        if (prefs[KEY_CUSTOM_ID_ACTIVE] == true) return true
        return isCustomIdExpireActive(prefs[KEY_CUSTOM_ID_EXPIRE])
    }

    internal fun isCustomIdExpireActive(expireStr: String?): Boolean {
        if (expireStr.isNullOrBlank()) return false
        val raw = expireStr.trim()
        val nowMs = System.currentTimeMillis()

        // --- Coba parse sebagai ISO8601 dengan timezone (Instant) ---
        try {
            // Each parser that fails or yields a past time falls through to the next, so any
            // reading that lands in the future counts as active.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val instant = java.time.Instant.parse(raw)
                if (instant.toEpochMilli() > nowMs) return true
            }
        } catch (_: Exception) {}

        // --- Coba parse sebagai "yyyy-MM-dd HH:mm:ss" tanpa timezone (anggap WIB) ---
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val fmt = java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME
                // take(19) keeps only the "yyyy-MM-dd HH:mm:ss" part and drops fractions and
                // offsets, so a string that Instant rejected is read as Jakarta time.
                val ldt = java.time.LocalDateTime.parse(raw.take(19).replace(' ', 'T'), fmt)
                // Treat as Asia/Jakarta (UTC+7)
                val epochMs = ldt.atZone(java.time.ZoneId.of("Asia/Jakarta"))
                    .toInstant().toEpochMilli()
                if (epochMs > nowMs) return true
            }
        } catch (_: Exception) {}

        // --- Fallback: format umum Android ---
        val formats = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "dd-MM-yyyy HH:mm:ss",
            "dd-MM-yyyy HH.mm.ss",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH.mm.ss",
            "yyyy-MM-dd"
        )
        for (fmt in formats) {
            try {
                val sdf = java.text.SimpleDateFormat(fmt, java.util.Locale.US)
                when {
                    fmt.startsWith("dd") -> sdf.timeZone = java.util.TimeZone.getTimeZone("Asia/Jakarta")
                    fmt.endsWith("'Z'")  -> sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                    // format lain: zona waktu default perangkat
                }
                // parse(String) need not consume the whole text, so a short pattern like
                // "yyyy-MM-dd" also matches longer strings and reads them as midnight in device
                // time.
                val expireDate = sdf.parse(raw)
                if (expireDate != null && expireDate.time > nowMs) return true
            } catch (_: Exception) { }
        }

        return false
    }

}
