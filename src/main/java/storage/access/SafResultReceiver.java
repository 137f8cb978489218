/*
 * One-shot receiver for the result broadcast of an access request made by
 * SafStorageAccess.requestAccess; it decides which callback method runs.
 */
package storage.access;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

public final class SafResultReceiver extends BroadcastReceiver
{
	private final SafStorageAccess access;
	private final LocalBroadcastManager broadcastManager;
	private final File file;
	private final StorageAccess.PermissionCallback callback;
	
	SafResultReceiver(
			SafStorageAccess access, LocalBroadcastManager broadcastManager,
			File file, StorageAccess.PermissionCallback callback)
	{
		this.access = access;
		this.broadcastManager = broadcastManager;
		this.file = file;
		this.callback = callback;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Unregistering first makes each receiver handle at most one broadcast.
		this.broadcastManager.unregisterReceiver(this);
		
		boolean access = this.access.hasWriteAccess(this.file);
		
		// Actual write access wins. Otherwise a false or absent grant extra means denial, and a
		// grant without access means the wrong directory was chosen.
		if(access)
			this.callback.onPermissionGranted();
		
		else if (!intent.getBooleanExtra("com.uplayer.SAF_GRANTED", false))
			this.callback.onPermissionNotGranted();
		
		else
		{
			this.callback.onWrongDirectory();
		}
	}
}
