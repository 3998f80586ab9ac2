/*
 * Gathers every server address the network code uses: REST endpoints built by appending paths to
 * one base URL, a WebSocket URL, a bare UDP host, and two helpers that build media URLs.
 */
package id.landefen.free.net

object ApiConfig {
    /**
     * The REST endpoints and both URL helpers derive from this value, while WS_URL and UDP_HOST
     * spell the host separately and do not follow changes to it.
     */
    const val BASE_URL = "https://app-server.example"
    const val UDP_HOST = "app-server.example"

    const val WS_URL = "wss://app-server.example/ws"
    const val LOGIN = "$BASE_URL/api/login"
    const val REGISTER = "$BASE_URL/api/register"
    const val PROFILE = "$BASE_URL/api/profile"
    const val REFRESH = "$BASE_URL/api/refresh"
    const val SERVERS = "$BASE_URL/api/servers"
    const val BANNERS = "$BASE_URL/api/banners"
    const val APP_CONFIG = "$BASE_URL/api/app-config"
    const val LOGOUT = "$BASE_URL/api/logout"
    const val WS_TOKEN = "$BASE_URL/api/ws-token"
    const val RESEND_VERIFICATION = "$BASE_URL/api/resend-verification"
    const val FORGOT_PASSWORD = "$BASE_URL/api/forgot-password"
    const val RESET_PASSWORD = "$BASE_URL/api/reset-password"
    const val CHECK_EMAIL = "$BASE_URL/api/check-email"
    const val DEVICE_LOGIN = "$BASE_URL/api/device-login"
    /**
     * Built on DEVICE_LOGIN, so it is that endpoint's path plus /lookup.
     */
    const val DEVICE_LOGIN_LOOKUP = "$DEVICE_LOGIN/lookup"
    const val DEVICE_LOGIN_FORGET = "$DEVICE_LOGIN/forget"
    const val PAGES = "$BASE_URL/api/pages"
    const val ANNOUNCEMENTS_PUBLIC = "$BASE_URL/api/announcements/public"
    const val INTERNATIONAL_CITIES = "$BASE_URL/api/public/city-options"
    const val REPORTS = "$BASE_URL/api/reports"
    const val BAN_APPEALS = "$BASE_URL/api/ban-appeals"
    const val GOOGLE_LOGIN = "$BASE_URL/api/auth/google"
    /**
     * The path is appended verbatim, so logos/a.png yields .../api/channels/bg/logos/a.png.
     */
    fun channelLogoUrl(path: String) = "$BASE_URL/api/channels/bg/$path"
    fun profileAvatarUrl(path: String) = "$BASE_URL/api/profile/avatar/$path"

    const val GOOGLE_WEB_CLIENT_ID = ""
}
