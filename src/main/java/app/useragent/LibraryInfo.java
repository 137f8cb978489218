/*
 * Abstract value type pairing a non-null library name with its version.
 */
package app.useragent;

import com.google.auto.value.AutoValue;

import javax.annotation.Nonnull;

@AutoValue
public abstract class LibraryInfo {
    
    @Nonnull
    public abstract String libraryName();

    
    @Nonnull
    public abstract String version();
}
