/*
 * Holds one profile's values as an immutable data class, so equality, hashing and copy() come from
 * its constructor fields. It groups identity and bio, a location with coordinates and address, a
 * second set of real-prefixed location fields with accuracy, role and verification, direct-message
 * and custom ID flags, and name-change counts.
 */
package id.landefen.free.net

/**
 * Every field has a default, so any subset can be passed by name. Most default to null, leaving
 * absent values distinct from false or zero. needsLocation defaults to false, nameChangeLimit to
 * 3, nameChangeUnlimited to false, and nameChangeRemaining to -1, which no real count can equal.
 */
data class ServerProfile(
  val email: String? = null,
  val name: String? = null,
  val bio: String? = null,
  val avatarPath: String? = null,
  val locationText: String? = null,
  val city: String? = null,
  val province: String? = null,
  val country: String? = null,
  val latitude: Double? = null,
  val longitude: Double? = null,
  val fullAddress: String? = null,
  val locationMode: String? = null,
  val realLatitude: Double? = null,
  val realLongitude: Double? = null,
  val realFullAddress: String? = null,
  val realCity: String? = null,
  val realProvince: String? = null,
  val realDistrict: String? = null,
  val realVillage: String? = null,
  val realAccuracy: Int? = null,
  val role: String? = null,
  val code: String? = null,
  val isVerified: Boolean? = null,
  val needsLocation: Boolean = false,
  val dmEnabled: Boolean? = null,
  val dmCanSend: Boolean? = null,
  val dmTrialState: String? = null,
  val dmTrialDays: Int? = null,
  val dmTrialExpireAt: String? = null,
  val customIdActive: Boolean? = null,
  val customIdExpireAt: String? = null,
  val customIdLifetime: Boolean? = null,
  val customIdCanSet: Boolean? = null,
  val nameChangeLimit: Int = 3,
  val nameChangeUnlimited: Boolean = false,
  val nameChangeRemaining: Int = -1,
)
