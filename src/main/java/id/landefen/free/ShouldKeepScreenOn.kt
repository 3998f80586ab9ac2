/*
 * Returns true if alwaysOn is set; otherwise only when both whileTalking and transmitting are
 * true, so (false, true, false) gives false.
 */
package id.landefen.free

internal fun shouldKeepScreenOn(alwaysOn: Boolean, whileTalking: Boolean, transmitting: Boolean): Boolean =
    alwaysOn || (whileTalking && transmitting)
