/*
 * Checks and requests write access to storage through the storage access framework. requestAccess
 * registers a SafResultReceiver, starts SafPermissionActivity and returns at once; the outcome
 * arrives later through the receiver's broadcast. hasWriteAccess first looks for a persisted
 * writable tree permission that covers the file's storage root. Failing that, it probes by
 * creating and then deleting a temporary file.
 */
package storage.access;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import app.storage.DocumentFiles;
import app.storage.FileUtils;

import valvidor.videotomp3converter.audioconverter.FileOperation.Acitivity.SafPermissionActivity;

final class SafStorageAccess implements StorageAccess
{
	private final Context context;

	SafStorageAccess(Context context)
	{
		// The application context is kept so this object does not hold on to the caller's
		// activity.
		this.context = context.getApplicationContext();
	}

	@Override
	public void requestAccess(@NonNull File file, @NonNull final PermissionCallback callback)
	{
		Context context = this.context;
		
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		
		SafResultReceiver receiver = new SafResultReceiver(this, broadcastManager, file, callback);
		// The receiver is registered before the activity starts, so the result broadcast cannot
		// arrive with no listener.
		broadcastManager.registerReceiver(receiver, new IntentFilter("com.uplayer.SAF_RESULT"));
		
		Intent request = new Intent(context, SafPermissionActivity.class);
		// Required because the activity is started from the application context rather than from
		// an activity.
		request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(request);
	}

	@Override
	public boolean hasWriteAccess(@NonNull File anyChildPath)
	{
		Context context = this.context;
		
		// a persisted write permission on the tree of the file's storage root grants access
		for (UriPermission perm : context.getContentResolver().getPersistedUriPermissions())
		{
			boolean matches = DocumentFiles.matchesLocalFile(
					FileUtils.getStorageRoot(context, anyChildPath),
					DocumentFile.fromTreeUri(context, perm.getUri()));
			
			// Both a write permission and a tree matching the storage root are needed; a read-only
			// grant is passed over.
			if (perm.isWritePermission() && matches)
				return true;
		}

		return probeWriteAccess(anyChildPath);
	}

	@Override
	public void clear()
	{

	}

	/**
	 * Tests write access in the nearest existing ancestor of the given path, not in the path
	 * itself. For /sdcard/Music/a.mp3 the probe goes into /sdcard/Music, or into /sdcard if Music
	 * is missing.
	 */
	private boolean probeWriteAccess(File parent)
	{
		parent = parent.getParentFile();

		if (parent == null) // happens if we are the system root.
			return false;

		if (!parent.exists())
			return probeWriteAccess(parent);

		// Picks the first unused name: WriteAccessCheck0, then WriteAccessCheck1 if that exists,
		// and so on.
		int counter = 0;
		File test;
		do
		{
			String name = String.format(Locale.ROOT, "WriteAccessCheck%d", counter++);
			test = new File(parent, name);
		}
		while (test.exists());

		boolean created = !test.exists();
		boolean allowed = false;

		try
		{
			// Append mode creates the probe if the directory allows it; a failed create throws
			// FileNotFoundException and leaves allowed false.
			FileOutputStream stream = new FileOutputStream(test, true);

			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				// the probe file is only needed to exist
			}

			allowed = test.canWrite();

			if (created)
				test.delete();
		}
		catch (FileNotFoundException e)
		{
			// maybe a permission error
		}

		Context context = this.context;

		if (!allowed)
		{
			if (test.exists())
				throw new IllegalArgumentException("File must not exist. Use findFile() instead.");

			// Falls back to creating the probe through the document provider. Access counts only
			// if the document is writable and the file then exists on disk.
			DocumentFile docFile = DocumentFiles.findDocumentFile(context, test, "image/png", true);

			if (docFile != null)
				allowed = docFile.canWrite() && test.exists();
		}

		if (test.exists())
		{
			// Cleanup tries a direct delete, then a document delete, so a probe created by either
			// route is removed.
			boolean deleted = FileUtils.deleteRecursively(test);

			if (!deleted)
			{
				DocumentFile docFile = test.exists()
						? DocumentFiles.findDocumentFile(context, test, null, false)
						: null;

				if (docFile != null)
					deleted = docFile.delete();
			}

			if (deleted)
				test.exists();
		}

		return allowed;
	}
}
