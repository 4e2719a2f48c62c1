/*
 * Build-time constants for the material module: its package name, debug disabled and a release
 * build type.
 */
package adsdk.material.build;

public final class BuildConstants {
    public static final String materialPackage = "selviria.ad.material";

    public static final boolean debugEnabled = false;
    public static final String buildType = "release";
}
