package id.landefen.free

import android.widget.TextView

import kotlinx.coroutines.flow.FlowCollector

/** Collect profile name, fallback "POC" kalau null. */
internal class ProfileNameCollector(
    private val name: TextView,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Only null falls back to "POC"; an empty name is shown as is.
        name.text = value ?: "POC"
    }
}
