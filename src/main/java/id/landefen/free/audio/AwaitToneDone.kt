package id.landefen.free.audio

import kotlinx.coroutines.CompletableDeferred

/** Tunggu sampai pemutaran tone melaporkan selesai lewat [deferred]. */
internal suspend fun awaitToneDone(deferred: CompletableDeferred<Boolean>) = deferred.await()
