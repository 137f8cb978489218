package app.useragent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class VersionRegistry {
    public static volatile VersionRegistry instance;
    public final HashSet<LibraryInfo> versions = new HashSet<>();
    /**
     * Returns a read-only copy taken under the lock, so it can be read while versions are added.
     */
    public final Set<LibraryInfo> getVersions() {
        Set<LibraryInfo> unmodifiableSet;
        HashSet<LibraryInfo> hashSet = this.versions;
        synchronized (hashSet) {
            unmodifiableSet = Collections.unmodifiableSet(new HashSet<>(hashSet));
        }
        return unmodifiableSet;
    }
}
