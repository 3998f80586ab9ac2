/*
 * Passes each emitted poke list unchanged to updatePokeBadge, which renders the activity's poke
 * badge.
 */
package id.landefen.free

import id.landefen.free.data.PokeEntry
import kotlinx.coroutines.flow.FlowCollector

class PokesCollector(
    private val activity: MainActivity,
) : FlowCollector<List<PokeEntry>> {

    override suspend fun emit(value: List<PokeEntry>) {
        activity.updatePokeBadge(value)
    }
}
