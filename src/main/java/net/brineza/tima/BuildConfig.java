package net.brineza.tima;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.brineza.tima";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 210;
    public static final String VERSION_NAME = "3.1";
}
