/*
 * Starts one connection attempt to a target channel: it claims the connecting flag, fetches a
 * fresh websocket token, then either builds and connects a new PttClient or handles the token
 * failure. On success it picks a transport endpoint, aborts any old client, and gives the new
 * client the device profile, device info and location JSON, with the manager as callbacks. A
 * session-invalid result retries once, then gives up. A network error retries only while the user
 * still wants to be connected.
 */
package id.landefen.free.data

import id.landefen.free.data.PttManager.TokenResult
import id.landefen.free.net.PttClient
import kotlinx.coroutines.launch

internal suspend fun PttManager.openConnection(targetChannel: Int) {
    // Guard: jangan buka koneksi kalau user sudah minta disconnect / stop.
    if (!userWantsActive) return
    // Cegah dua attempt koneksi berjalan bersamaan.
    if (!connecting.compareAndSet(false, true)) return
    currentAttemptEndpoint = null
    connectAttemptStartedAt = System.currentTimeMillis()
    _connState.value = PttConnectionState.CONNECTING

    // Fetching the token suspends, so the user may stop meanwhile, which is why userWantsActive is
    // checked again afterwards.
    when (val tr = obtainFreshWsToken()) {
        is TokenResult.Token -> {
            // Guard lagi: user bisa stop selama token diambil.
            if (!userWantsActive) {
                // Release the flag so a later attempt is not blocked forever.
                connecting.set(false)
                return
            }
            _channel.value = targetChannel
            val ep = selectTransportEndpoint()
            currentAttemptEndpoint = ep
            updateTransportStatus(ep, false)
            // Tutup koneksi lama sebelum bikin client baru.
            client?.abortForReconnect()
            val profile = store.getUserProfile()
            val brand = profile?.brand?.takeIf { it.isNotBlank() }
            val model = profile?.model?.takeIf { it.isNotBlank() }
            // Blank parts are dropped: brand "B" and model "M" give "B M", and no usable parts
            // give "".
            val deviceName = listOfNotNull(brand, model).joinToString(" ")
            val deviceInfo = buildDeviceInfoJson(profile)
            val loginLoc = buildLocationJson(includeTimestamp = false)
            val newClient = PttClient(
                wsToken = tr.value,
                initialChannel = targetChannel,
                endpoint = ep,
                callbacks = this,
                deviceId = profile?.androidId ?: "",
                androidId = profile?.androidId ?: "",
                deviceLabel = deviceName,
                deviceInfo = deviceInfo,
                loginLocation = loginLoc,
                deviceStatusProvider = { buildConnectionStatusJson() },
            )
            client = newClient
            // Attempt baru belum ter-autentikasi.
            lastAttemptAuthed = false
            newClient.connect()
        }
        TokenResult.SessionInvalid -> {
            connecting.set(false)
            connectAttemptStartedAt = 0L
            // Retry sekali; kalau sudah pernah retry → error dan berhenti.
            if (userWantsActive && sessionInvalidStreak < 1) {
                sessionInvalidStreak++
                scheduleReconnect("session-invalid-retry")
            } else {
                _connState.value = PttConnectionState.ERROR
                userWantsActive = false
                // Clearing runs asynchronously, so onStopRequested can fire before it finishes.
                scope.launch { clearSessionAndFlagExpired() }
                onStopRequested?.invoke()
            }
        }
        is TokenResult.NetworkError -> {
            connecting.set(false)
            // Retry cuma kalau user masih mau nyambung.
            if (userWantsActive) scheduleReconnect(tr.message)
        }
    }
}
