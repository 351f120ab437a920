package ru.lanvarel.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.lanvarel.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 47;
    public static final String VERSION_NAME = "1.0.47";
    public static final String START_URL = "https://portal.example/war/site/irrigation_ui_timepicker/login.php";
    public static final String APP_SCHEME = "https";
    public static final String ALLOWED_HOSTS = "portal.example,server2.portal.example";
}
