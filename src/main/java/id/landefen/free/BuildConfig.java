package id.landefen.free;

/**
 * Build-time config.
 */
public final class BuildConfig {
    public static final String PLATFORM_HOST   = "platform.example";
    public static final String PLATFORM_WS_URL = "wss://platform.example/ws";
    public static final String PLATFORM_BASE_URL = "https://platform.example";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String GOOGLE_WEB_CLIENT_ID = "";
    public static final String VERSION_NAME = "1.14-poc";
    public static final int VERSION_CODE = 15;
    public static final String APPLICATION_ID = "id.rakomwarid.pocminimal";
    public static final String BUILD_TYPE = "debug";
}
