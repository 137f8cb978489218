package app.useragent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class VersionRegistry {
    public static volatile VersionRegistry instance;
    public final HashSet<LibraryInfo> versions = new HashSet<>();
    /**
     * Returns a read-only view, not a copy, so later additions to versions show through it.
     */
    public final Set<LibraryInfo> getVersions() {
        Set<LibraryInfo> unmodifiableSet;
        HashSet<LibraryInfo> hashSet = this.versions;
        synchronized (hashSet) {
            unmodifiableSet = Collections.unmodifiableSet(hashSet);
        }
        return unmodifiableSet;
    }
}
