package id.landefen.free

/**
 * Suspends while collecting; the emitted value is ignored, and the messages button is reapplied
 * with the current connection state, as for hideMessageButton.
 */
internal suspend fun MainActivity.observeDmEnabledForMessageButton() {
    authViewModel.dmEnabled.collect { applyMessageButtonState(connected) }
}
