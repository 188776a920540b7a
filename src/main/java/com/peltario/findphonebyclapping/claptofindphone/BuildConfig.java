package com.peltario.findphonebyclapping.claptofindphone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
