/*
 * Immutable LibraryInfo holding a name and a version, both required non-null at construction, with
 * value equality against any LibraryInfo.
 */
package app.useragent;


import javax.annotation.Nonnull;

public final class LibraryVersion extends LibraryInfo {
    public final String libraryName;
    public final String version;

    public LibraryVersion(String libraryName, String version) {
        // Each field is checked before it is stored, so a null name fails before the version is
        // looked at.
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Override // app.useragent.LibraryInfo
    @Nonnull
    public final String libraryName() {
        return this.libraryName;
    }

    @Override // app.useragent.LibraryInfo
    @Nonnull
    public final String version() {
        return this.version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Equality accepts any LibraryInfo and compares its accessor values, so the other object
        // need not be a LibraryVersion.
        if (obj instanceof LibraryInfo) {
            LibraryInfo libraryInfo = (LibraryInfo) obj;
            if (!this.libraryName.equals(libraryInfo.libraryName()) || !this.version.equals(libraryInfo.version())) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes both hashes with the constant 1000003: h = ((name.hashCode() ^ 1000003) * 1000003)
        // ^ version.hashCode(), so swapping name and version generally changes the result.
        return ((this.libraryName.hashCode() ^ 1000003) * 1000003) ^ this.version.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("LibraryVersion{libraryName=");
        sb.append(this.libraryName);
        sb.append(", version=");
        return sb.append(this.version).append("}").toString();
    }
}
