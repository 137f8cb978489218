package storage.access;

import androidx.annotation.NonNull;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public interface StorageAccess
{
	/**
	 * requestAccess reports its outcome later, through one of the three callback methods.
	 */
	void requestAccess(@NonNull File file, @NonNull PermissionCallback callback);

	boolean hasWriteAccess(@NonNull File path);

	void clear();

	interface PermissionCallback
	{
		void onPermissionGranted();

		void onPermissionNotGranted();

		// access was granted, but not for the requested location
		void onWrongDirectory();
	}
}
