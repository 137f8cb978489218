/*
 * Pairs a source file with its rename target, passing the target up to
 * FileOperation.OperationTarget.
 */
package file.rename;

import java.io.File;

import file.operation.FileOperation;

/**
 * A rename: the file or folder to rename (source) and its new name in the same folder (file).
 */
public final class RenameArguments extends FileOperation.OperationTarget {
    public final File source;

    public RenameArguments(File source, String newName) {
        // The target is the source's parent folder plus newName; with no parent it is newName
        // alone.
        super(new File(source.getParentFile(), newName));
        this.source = source;
    }
}
