/*
 * Fixed build constants: a debug flag, the package name, the build type, the variant, and the
 * version code and name.
 */
package unnamed;

public final class SdkConfig {

    public static final boolean DEBUG_ENABLED = true;
    public static final String PACKAGE_NAME = "com.pnsol.sdk";

    public static final String BUILD_TYPE = "debug";
    public static final String VARIANT = "";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "2.0.8";
}
