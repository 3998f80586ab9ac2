/*
 * Carries a found flag, a nullable acknowledgedBody and resultingStoredDraft together.
 */
package id.landefen.free.data

data class DmPendingDraftAckResult(
    val found: Boolean,
    val acknowledgedBody: String?,
    val resultingStoredDraft: String
)
