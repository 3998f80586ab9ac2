/*
 * Watches the DM composer and, on each change, refreshes the send button and typing state before
 * saving the trimmed text as a draft after 500 ms without further edits. The write goes through
 * DmDraftPersistenceQueue. A blank change is skipped once after suppressNextBlankDraftWrite is
 * set. Returning to the last saved text cancels any pending save.
 */
package id.landefen.free

import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DraftTextWatcher(private val act: DirectChatActivity) : TextWatcher {
    private var lastChangeAt = 0L
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        val cur = s?.toString().orEmpty().trim()
        act.updateSendButtonMode()
        act.handleComposerTyping(cur)
        if (act.suppressNextBlankDraftWrite && cur.isBlank()) {
            act.suppressNextBlankDraftWrite = false
            return
        }
        // Text set while restoring a saved draft does not count as a new edit.
        if (!act.restoringDraft) act.draftStateGeneration++
        if (cur == act.lastDraftText) {
            // Back to the saved draft: a save still pending for an edit in between is dropped.
            act.draftSaveJob?.cancel()
            return
        }
        lastChangeAt = System.currentTimeMillis()
        act.draftSaveJob?.cancel()
        // Debounced save: only persist if no newer change arrived during the delay.
        act.draftSaveJob = act.lifecycleScope.launch {
            delay(500L)
            if (System.currentTimeMillis() - lastChangeAt >= 490L) {
                val snapshot = cur
                // This is set before the queued write runs, so typing back to this text cancels
                // further saves instead of repeating it.
                act.lastDraftText = snapshot
                val ds = act.store
                val pid = act.peerId
                DmDraftPersistenceQueue.submit {
                    if (snapshot.isNotBlank()) ds.saveDmDraft(pid, snapshot)
                    else ds.clearDmDraft(pid)
                }
            }
        }
    }
}
