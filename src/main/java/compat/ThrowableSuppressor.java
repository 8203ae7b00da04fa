/*
 * Supplies Kotlin's platform hook for attaching a suppressed exception. When the Android SDK level
 * read at class load is 19 or higher, or cannot be read, it calls Throwable.addSuppressed
 * directly; otherwise it leaves the work to the inherited PlatformImplementations method.
 */
package compat;

import kotlin.internal.PlatformImplementations;

public class ThrowableSuppressor extends PlatformImplementations {
    private final boolean isSdkAtLeast(int level) {
        Integer sdkLevel = SdkVersion.sdkLevel;
        // An unknown level counts as new enough, so off Android the direct call is used.
        return sdkLevel == null || sdkLevel >= level;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    private static final class SdkVersion {
        public static final SdkVersion instance = new SdkVersion();
        public static final Integer sdkLevel;

        static {
            Integer sdkInt = null;
            try {
                // Read by reflection so that this class loads without the Android classes. A
                // failure, a non-Integer value or a level of zero or below leaves sdkLevel null.
                Object object = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (object instanceof Integer) {
                    sdkInt = (Integer)object;
                } else {
                    sdkInt = null;
                }
            } catch (Throwable throwable) {
                sdkInt = null;
            }
            sdkLevel = sdkInt == null ? null : (sdkInt > 0 ? sdkInt : null);
        }
    }
}
