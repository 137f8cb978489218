/*
 * Exposes the package-private SafStorageAccess to other packages by forwarding requestAccess,
 * hasWriteAccess and clear to one instance built from the given context.
 */
package storage.access;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

public final class StorageAccessDelegate implements StorageAccess
{
	private final SafStorageAccess delegate;

	public StorageAccessDelegate(Context context)
	{
		this.delegate = new SafStorageAccess(context);

	}

	@Override
	public void requestAccess(@NonNull File file, @NonNull PermissionCallback callback)
	{
		this.delegate.requestAccess(file, callback);
	}

	@Override
	public boolean hasWriteAccess(@NonNull File file)
	{
		return this.delegate.hasWriteAccess(file);
	}

	@Override
	public void clear()
	{
		this.delegate.clear();
	}

}
