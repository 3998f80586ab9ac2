/*
 * Adapts a Preferences flow into a RadioTheme flow by wrapping each downstream collector in a
 * RadioThemeFlowCollector inside the caller's own collect.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Turns each preferences snapshot into the effective radio theme, once per snapshot.
 */
class RadioThemeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<RadioTheme> {

    override suspend fun collect(collector: FlowCollector<RadioTheme>) {
        upstream.collect(RadioThemeFlowCollector(collector))
    }
}
