/*
 * Five connection phases, from OFFLINE through CONNECTED, plus ERROR.
 */
package id.landefen.free.data

enum class PttConnectionState { OFFLINE, CONNECTING, AUTHORIZING, CONNECTED, ERROR }
