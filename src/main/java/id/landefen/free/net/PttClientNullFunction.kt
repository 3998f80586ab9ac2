package id.landefen.free.net

/** Function that always yields null. */
internal object PttClientNullFunction : () -> Nothing? {
    /**
     * The return type Nothing? allows null as the only possible result.
     */
    override fun invoke(): Nothing? = null
}
