/*
 * Immutable value holding a channel's settings, key, lock, subscription and barge state; as a data
 * class it compares by its field values and copy() changes single fields.
 */
package id.landefen.free.net

/**
 * Parameters with defaults can be left out at construction: maxStaff becomes 10, talkRole "all",
 * and both subscription strings stay null.
 */
data class AdminChannel(
    val number: Int,
    val name: String,
    val info: String,
    val mode: String,
    val hasKey: Boolean,
    val hasPrivateTalkKey: Boolean,
    val keyVersion: Int,
    val keyTtlDays: Int,
    val isLocked: Boolean,
    val lockReason: String,
    val maxUsers: Int,
    val maxStaff: Int = 10,
    val region: String = "",
    val logoPath: String,
    val onlineCount: Int,
    val subscriptionExpireAt: String? = null,
    val subscriptionStatus: String? = null,
    val subscriptionLifetime: Boolean = false,
    val talkRole: String = "all",
    val bargeMode: String = "free",
    val bargeSafeMs: Int = 120000,
    val bargeOverDuration: Boolean = true,
    val reactionsEnabled: Boolean = true,
    val canEditProfile: Boolean = false,
    val profileIdentityLocked: Boolean = false // Locked identity fields
)
