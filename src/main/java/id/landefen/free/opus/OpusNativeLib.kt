package id.landefen.free.opus

object OpusNativeLib {

    /**
     * Runs once, on first access to this object; a missing library throws UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("rakomopus")
    }

    // Calling this forces the object's initializer, which loads the native library.
    fun ensureLoaded() {
    }
}
