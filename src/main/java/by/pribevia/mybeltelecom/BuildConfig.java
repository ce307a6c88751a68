package by.pribevia.mybeltelecom;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "by.pribevia.my";
    public static final int VERSION_CODE = 91;
    public static final String VERSION_NAME = "2.3.6";
    public static final String VERSION_MAJOR = "4";
    public static final String VERSION_MINOR = "6";
    public static final String FLAVOR = "prod";

    public static final boolean SOCKET_ENCRYPTED = true;
    public static final String BASE_URL = "https://api.operator.example/api/v2/";
    public static final String BASE_URL_SOCKET = "https://api.operator.example/";
    public static final String WEB_APP_URL = "https://app.operator.example/";
    public static final String SOCKET_URL = "wss://ws.operator.example:443";
}
