package dev.localtype.launcher;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dev.localtype.launcher";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "full";
    public static final boolean INCLUDES_MODEL = true;
    public static final boolean INCLUDES_MARKETS = true;
    public static final boolean SELF_UPDATE = true;
    public static final String UPDATES_FROM = "Google Play";
    public static final int VERSION_CODE = 41;
    public static final String VERSION_NAME = "0.5.7";
}
