package id.landefen.free

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** One FIFO worker per process for draft persistence i/o. */
internal object DmDraftPersistenceQueue {
    /**
     * SupervisorJob keeps the scope alive if one child fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tasks = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        // A single consumer runs tasks one at a time in submit order. Exceptions are caught, so
        // one failure does not stop the loop.
        scope.launch {
            for (task in tasks) {
                try {
                    task()
                } catch (_: Exception) {
                    // Best-effort persistence; failed tasks are ignored.
                }
            }
        }
    }

    fun submit(task: suspend () -> Unit) {
        // The channel is unlimited, so submit never suspends or blocks the caller.
        tasks.trySend(task)
    }
}
