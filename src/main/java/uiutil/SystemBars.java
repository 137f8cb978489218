/*
 * Reads the framework's config_showNavigationBar boolean once, at class load, and keeps it in a
 * constant.
 */
package uiutil;

import android.content.res.Resources;

/**
 * Facts about the system bars.
 */
public final class SystemBars {
    /** Whether the device shows a navigation bar (rather than hardware keys). */
    public static final boolean hasNavigationBar = hasNavigationBar();

    private static boolean hasNavigationBar() {
        int id = Resources.getSystem().getIdentifier("config_showNavigationBar", "bool", "android");
        // getIdentifier returns 0 when the resource is missing; the answer is then false.
        return id > 0 && Resources.getSystem().getBoolean(id);
    }
}
