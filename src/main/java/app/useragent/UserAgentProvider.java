/*
 * Builds a user-agent string from a fixed set of library entries, formatted once at construction,
 * followed by any entries present in a VersionRegistry at call time.
 */
package app.useragent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class UserAgentProvider implements UserAgentSource {

    public final String libraryString;
    public final VersionRegistry registry;

    public UserAgentProvider(Set<LibraryInfo> set, VersionRegistry versionRegistry) {
        this.libraryString = formatLibraries(set);
        this.registry = versionRegistry;
    }

    // Joins entries as "name/version", separated by spaces.
    public static String formatLibraries(Set<LibraryInfo> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryInfo> it = set.iterator();
        while (it.hasNext()) {
            LibraryInfo next = it.next();
            sb.append(next.libraryName());
            sb.append('/');
            sb.append(next.version());
            // The separator is added only between entries, so {a/1, b/2} gives "a/1 b/2" and an
            // empty set gives an empty string.
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public final String getUserAgent() {
        VersionRegistry versionRegistry = this.registry;
        Set<LibraryInfo> unmodifiableSet;
        HashSet<LibraryInfo> hashSet = versionRegistry.versions;
        synchronized (hashSet) {
            unmodifiableSet = Collections.unmodifiableSet(hashSet);
        }
        // With no registered versions the fixed string is returned as is. Otherwise the registry's
        // entries follow after one space.
        if (unmodifiableSet.isEmpty()) {
            return this.libraryString;
        }
        return this.libraryString + " " + formatLibraries(versionRegistry.getVersions());
    }
}
