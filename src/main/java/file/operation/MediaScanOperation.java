/*
 * After a successful rename, removes media-store entries for the old paths and scans the new
 * location, so the media library follows the move; on failure nothing happens. The old paths must
 * already be in the paths list when onFinished runs, which FileOperationRunner.execute ensures.
 */
package file.operation;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;

import app.storage.MediaScanUtils;

import file.rename.RenameArguments;

public final  class MediaScanOperation extends FileOperation<RenameArguments>
{
	public final Context context;
	/**
	 * Pre-rename paths, filled by FileOperationRunner.execute before it calls onFinished.
	 */
	public final ArrayList<String> paths = new ArrayList<>();

	public MediaScanOperation(Context context)
	{
		this.context = context;
	}

	@Override
	public void onFinished(boolean success, RenameArguments extra)
	{
		if (success)
		{
			File dest = extra.file;

			MediaScanUtils.ScanParams scanParams = new MediaScanUtils.ScanParams();
			scanParams.context = this.context.getApplicationContext();
			scanParams.paths = this.paths;

			// forget the old paths in the media store
			new MediaScanUtils.DeleteMediaTask(0).execute(new MediaScanUtils.ScanParams[] { scanParams });

			MediaScannerConnection.MediaScannerConnectionClient client = MediaScanUtils.scanClient;

			// A file destination is scanned by itself; otherwise every file collected beneath the
			// destination directory is scanned.
			if (dest.isFile())
			{
				MediaScannerConnection.scanFile(
						scanParams.context, new String[] { dest.getAbsolutePath() }, null, client);
			}

			else
			{
				ArrayList<String> paths = new ArrayList<>();
				MediaScanUtils.collectFilesRecursive(paths, dest);

				MediaScannerConnection.scanFile(
						scanParams.context, paths.toArray(new String[paths.size()]), null, client);
			}
		}
	}
}
