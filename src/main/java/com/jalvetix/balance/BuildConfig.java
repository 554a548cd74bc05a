package com.jalvetix.balance;

/**
 * The build's constants (a Gradle build writes this class; this Maven build keeps it as a source).
 * The version is the manifest's, which ui/ModalMessageUtils.kt matches modal messages against.
 */
public final class BuildConfig {
    public static final int VERSION_CODE = 1006000;
    public static final String VERSION_NAME = "1.6.0";
}
