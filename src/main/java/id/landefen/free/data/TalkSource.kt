package id.landefen.free.data

/** What currently owns PTT. */
enum class TalkSource { NONE, SCREEN, HARDWARE, VOX }
