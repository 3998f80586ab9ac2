/*
 * Holds moderation permission flags, all false by default, plus an operator cap of 3 and a count
 * starting at 0.
 */
package id.landefen.free.data

data class ModerationCapability(
    val canAssignOp: Boolean = false,
    val canSetModerator: Boolean = false,
    val canTakeoverModerator: Boolean = false,
    val canSilent: Boolean = false,
    val canHangup: Boolean = false,
    val canBlock: Boolean = false,
    val canFreezeReaction: Boolean = false,
    val maxOp: Int = 3,
    val opCount: Int = 0,
)
