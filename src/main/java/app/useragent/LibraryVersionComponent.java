/*
 * Builds component descriptors registered under LibraryInfo.class. One carries a fixed
 * name/version pair. The other carries a Context.class entry and a PlatformInfoComponent of kind
 * 0, which computes the version from the platform when resolved.
 */
package app.useragent;

import android.content.Context;

import platform.PlatformExtractor;

import t.j;

public final class LibraryVersionComponent {
    
    public interface Marker<T> {
    }

    public static t.b_2<?> createLibraryVersion(String libraryName, String version) {
        final LibraryVersion libraryVersion = new LibraryVersion(libraryName, version);
        t.b_2.a_2 builder = t.b_2.a(LibraryInfo.class);
        builder.e = 1;
        builder.f = libraryVersion;
        return builder.b();
    }

    public static t.b_2 createPlatformInfo(String name, PlatformExtractor extractor) {
        t.b_2.a_2 builder = t.b_2.a(LibraryInfo.class);
        builder.e = 1;
        builder.a(new j(1, 0, Context.class));
        builder.f = new PlatformInfoComponent(extractor, name, 0);
        return builder.b();
    }
}
