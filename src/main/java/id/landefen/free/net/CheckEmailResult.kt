/*
 * Holds the two boolean results of one email check, compared by value as a data class.
 */
package id.landefen.free.net

data class CheckEmailResult(val exists: Boolean, val hasPassword: Boolean)
