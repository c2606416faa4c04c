package net.talnoria.daonao;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
