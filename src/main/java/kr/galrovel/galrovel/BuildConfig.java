package kr.galrovel.galrovel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
