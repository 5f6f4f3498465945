package jp.talnerel.www.atfskscroll;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
