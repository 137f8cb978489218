/*
 * Resolves a component in one of two ways, chosen by kind. Kind 0 treats the payload as a
 * PlatformExtractor, takes a Context from the container and turns one platform fact, picked by the
 * extractor's kind, into a LibraryVersion under this name. Every branch falls back to an empty
 * string, so the version passed on is never null. Any other kind treats the payload as a
 * descriptor and delegates to it inside a trace section named after this component.
 */
package app.useragent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Trace;

import com.google.firebase.FirebaseCommonRegistrar;

import platform.PlatformExtractor;

import t.s_2;

public final class PlatformInfoComponent implements t.e_2 {

    public final Object payload;
    public final String name;
    public final int kind;

    public PlatformInfoComponent(Object payload, String name, int kind) {
        this.kind = kind;
        this.name = name;
        this.payload = payload;
    }

    // Kind 0 builds a library version from a platform value; any other kind runs the wrapped factory inside a trace section.
    @Override // t.e_2
    public final Object b(s_2 container) {
        String str;
        switch (this.kind) {
            case 0:
                LibraryVersionComponent.Marker marker = (LibraryVersionComponent.Marker) this.payload;
                Context context = container.a(Context.class);
                switch (((PlatformExtractor) marker).kind) {
                    case 0:
                        ApplicationInfo applicationInfo = context.getApplicationInfo();
                        // Extractor kind 0 reports the target SDK level as text; a null
                        // ApplicationInfo gives an empty string.
                        if (applicationInfo == null) {
                            str = "";
                        } else {
                            str = String.valueOf(applicationInfo.targetSdkVersion);
                        }
                        break;
                    case 1:
                        ApplicationInfo applicationInfo2 = context.getApplicationInfo();
                        // minSdkVersion is read only on API 24 and later; earlier devices get an
                        // empty string.
                        if (applicationInfo2 == null || Build.VERSION.SDK_INT < 24) {
                            str = "";
                        } else {
                            str = String.valueOf(applicationInfo2.minSdkVersion);
                        }
                        break;
                    case 2:
                        int i = Build.VERSION.SDK_INT;
                        // Checks run in order and the first matching feature wins: television,
                        // then watch, then automotive from API 23, then embedded from API 26. A
                        // device matching none gets an empty string.
                        if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                            str = "tv";
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                            str = "watch";
                        } else if (i >= 23 && context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                            str = "auto";
                        } else if (i < 26 || !context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                            str = "";
                        } else {
                            str = "embedded";
                        }
                        break;
                    default:
                        // A missing installer name, as for a sideloaded app, yields an empty
                        // string.
                        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                        if (installerPackageName != null) {
                            str = FirebaseCommonRegistrar.a(installerPackageName);
                            break;
                        } else {
                            str = "";
                            break;
                        }
                }
                return new LibraryVersion(this.name, str);
            default:
                t.b_2 component = (t.b_2) this.payload;
                try {
                    // endSection sits in finally, so the section is closed even when the delegated
                    // call throws.
                    Trace.beginSection(this.name);
                    return component.f.b(container);
                } finally {
                    Trace.endSection();
                }
        }
    }
}
