/*
 * Orders poke entries newest first by comparing lastAtMs in reverse.
 */
package id.landefen.free

import id.landefen.free.data.PokeEntry

internal class PokeEntryLastAtDescending : Comparator<PokeEntry> {
    override fun compare(a: PokeEntry, b: PokeEntry): Int = b.lastAtMs.compareTo(a.lastAtMs)
}
