/*
 * Runs the radio as a foreground service with an ongoing notification and a partial wake lock held
 * for as long as the service lives. The companion's start checks microphone permission and process
 * visibility through PttForegroundPolicy, arms a fresh destroyed deferred, then asks the system to
 * start the service. onStartCommand promotes the service to the foreground, initializes PttManager
 * and media button capture, and launches PttManager.start and the watchdog in PttManager.scope
 * only when userWantsActive was still false. onDestroy undoes each of these and completes
 * destroyed, which stopAndAwait waits on. Start failures at both points go into
 * PttManager._serviceStartError rather than being thrown.
 */
package id.landefen.free.data

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import id.landefen.free.R
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Foreground service that keeps the radio ([PttManager]) running while it is on. */
class PttService : Service() {
    /**
     * Null until the first start command creates it; onDestroy releases it and sets it back to
     * null.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Returning null makes the service unbindable, so it is driven only by start and stop intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the microphone foreground type is declared, which is the same
                // permission start checks before launching the service.
                startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(NOTIFICATION_ID, notification())
            }
        } catch (e: Exception) {
            // A failed promotion stores the exception message, or its class name when the message
            // is null, then stops the service and asks the system not to recreate it.
            PttManager._serviceStartError.value = "Radio tidak dapat dinyalakan: ${e.message ?: e.javaClass.simpleName}"
            stopSelf()
            return START_NOT_STICKY
        }
        // Runs on every start command, including repeats that arrive while the radio is already
        // active.
        PttManager.init(this)
        PttMediaButtonCapture.open(this)
        // The null check keeps a repeated start command from creating and acquiring a second lock.
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:radio")
                ?.apply { setReferenceCounted(false); acquire() }
        }
        // A repeated start while the radio is already wanted keeps the running session, and its
        // channel extra is ignored.
        if (PttManager.userWantsActive) return START_STICKY
        PttManager.userWantsActive = true
        // Lets PttManager end the service itself; onDestroy clears it again.
        PttManager.onStopRequested = { stopSelf() }
        // A null intent or a missing extra gives -1, so no channel is written and start opens
        // whatever the store already holds.
        val startChannel = intent?.getIntExtra(EXTRA_CHANNEL, -1) ?: -1
        PttManager.scope.launch {
            // Start reads the channel to open from the store.
            if (startChannel > 0) runCatching { PttManager.store.setLastChannel(startChannel) }
            PttManager.start()
        }
        // Any earlier watchdog is cancelled first, so at most one watchdog job is kept here.
        PttManager.watchdogJob?.cancel()
        PttManager.watchdogJob = PttManager.scope.launch { PttManager.watchdog() }
        return START_STICKY
    }

    /**
     * Clears the stop callback before stopping PttManager, so stopping the radio here does not
     * call back into stopSelf.
     */
    override fun onDestroy() {
        PttManager.onStopRequested = null
        PttManager.stop()
        PttMediaButtonCapture.close()
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        // Wakes any stopAndAwait that captured this deferred.
        destroyed?.complete(Unit)
        super.onDestroy()
    }

    /**
     * Builds the low-importance ongoing notification; on O and later the channel is created on
     * each call, and creating an existing channel again does not add a duplicate.
     */
    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Radio", NotificationManager.IMPORTANCE_LOW))
        }
        // When the package has no launch intent this is null, and the notification has no tap
        // action.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Radio aktif")
            .setContentText("Radio menyala dan siap menerima panggilan.")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "radio"
        private const val NOTIFICATION_ID = 1001
        private const val EXTRA_CHANNEL = "start_channel"
        @Volatile private var destroyed: CompletableDeferred<Unit>? = null

        /** Starts the radio on [startChannel] when [PttForegroundPolicy] allows it; otherwise says why in serviceStartError. */
        fun start(ctx: Context, startChannel: Int) {
            val mic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            // getMyMemoryState fills in the importance of this app's own process.
            val process = ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
            // Lower importance values are closer to the user, so both foreground and visible
            // processes pass.
            val visible = process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
            if (!PttForegroundPolicy.allowRadioStart(Build.VERSION.SDK_INT, mic, visible)) {
                // When both checks fail, the missing microphone permission is the reason reported.
                PttManager._serviceStartError.value =
                    if (!mic) "Izin mikrofon diperlukan untuk menyalakan radio." else "Buka aplikasi untuk menyalakan radio."
                return
            }
            // Armed before the service starts, so a later stopAndAwait waits on the destroy of
            // this start.
            destroyed = CompletableDeferred()
            try {
                ContextCompat.startForegroundService(ctx, Intent(ctx, PttService::class.java).putExtra(EXTRA_CHANNEL, startChannel))
            } catch (e: Exception) {
                PttManager._serviceStartError.value = "Radio tidak dapat dinyalakan: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /**
         * PttManager is stopped directly as well, so the radio goes down even if the service never
         * started; onDestroy stops it again.
         */
        fun stop(ctx: Context) {
            PttManager.stop()
            ctx.stopService(Intent(ctx, PttService::class.java))
        }

        /** Stops the radio and waits (at most 3 s) until the service is gone or the radio is offline. */
        suspend fun stopAndAwait(ctx: Context) {
            // Captured before stopping, so the deferred being awaited is the one belonging to the
            // running service.
            val gone = destroyed
            stop(ctx)
            // After 3 s the wait gives up and returns without any error.
            withTimeoutOrNull(3_000L) {
                // Skipped when no allowed start has happened yet or the service is already
                // destroyed; the OFFLINE wait below still runs.
                if (gone != null && !gone.isCompleted) gone.await()
                PttManager.connState.first { it == PttConnectionState.OFFLINE }
            }
        }
    }
}
