package id.landefen.free.opus

object OpusNativeLib {

    // NativeOpus is backed by Concentus (pure Java; see NativeOpus.kt), so no native library is
    // loaded and this has nothing to do.
    fun ensureLoaded() {
    }
}
