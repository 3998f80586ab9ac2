package id.landefen.free

/**
 * Example: (false, true, true) gives true; (false, true, false) gives false.
 */
internal fun observeAuth6Combine(alwaysOn: Boolean, whileTalking: Boolean, transmitting: Boolean): Boolean =
    alwaysOn || (whileTalking && transmitting)
