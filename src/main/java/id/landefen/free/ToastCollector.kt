package id.landefen.free

import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

internal class ToastCollector(
    private val activity: MainActivity,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null means no pending message, so nothing is shown or consumed.
        if (value != null) {
            // Duration is read from toastLong when shown, not carried with the message.
            val dur = if (activity.pttViewModel.toastLong.value) {
                Toast.LENGTH_LONG
            } else {
                Toast.LENGTH_SHORT
            }
            // Only one toast is visible at a time; the previous one is dismissed first.
            activity.activeToast?.cancel()
            activity.activeToast = Toast.makeText(activity, value, dur).also { it.show() }
            activity.pttViewModel.consumeToast()
        }
    }
}
