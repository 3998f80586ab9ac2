/*
 * The kinds of DM payload. TEXT is DmMediaInfo's default.
 */
package id.landefen.free.dm

enum class DmMediaKind { TEXT, IMAGE, AUDIO }
