/*
 * Renames a source file to its target and reports the result to the given operation. Before the
 * move, it adds the source's path, or every file path under it if the source is a directory, to
 * the operation's path list, because those paths no longer exist afterwards. If a plain rename
 * fails and write access exists, it retries through a document rename. If access is missing, it
 * requests access, and the callback either reruns execute or reports failure.
 */
package file.operation;

import android.content.Context;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

import app.storage.DocumentFiles;
import app.storage.MediaScanUtils;

import file.rename.RenameArguments;

import valvidor.videotomp3converter.audioconverter.R;

import storage.access.StorageAccess;
import storage.access.StorageAccessDelegate;

public final class FileOperationRunner
{

	private final StorageAccess storage;

	private final Context context;

	public FileOperationRunner(Context context, StorageAccessDelegate storage)
	{
		this.storage = storage;
		this.context = context;
	}

	public <Operation extends FileOperation<Arguments>, Arguments extends FileOperation.OperationTarget> void execute(
			Operation operation, final Arguments args)
	{
		// Only a MediaScanOperation with RenameArguments is handled; any other pair throws
		// ClassCastException here.
		MediaScanOperation scan = (MediaScanOperation) operation;
		RenameArguments target = (RenameArguments) args;

		// remember the old paths before they are moved
		File source = target.source;
		ArrayList<String> paths = scan.paths;

		if (source.isDirectory())
			MediaScanUtils.collectFilesRecursive(paths, source);
		else
			paths.add(source.getAbsolutePath());

		File dest = target.file;
		// An existing destination counts as success without any rename, so a rerun after a
		// completed move reports success.
		boolean success = dest.exists() || target.source.renameTo(dest);

		StorageAccess.PermissionCallback callback;

		if (!success)
		{
			if (this.storage.hasWriteAccess(args.file))
			{
				this.storage.clear();

				// retry the rename through the storage access framework
				boolean renamed = true;

				// If the destination already exists by now, renamed stays true and success is
				// reported.
				if (!target.file.exists())
				{
					DocumentFile docFile = target.source.exists()
							? DocumentFiles.findDocumentFile(scan.context, target.source, null, false)
							: null;

					// A missing document for the source, or a refused document rename, reports
					// failure.
					if (docFile == null || !docFile.renameTo(target.file.getName()))
						renamed = false;
				}

				operation.onFinished(renamed, args);
			}

			else
			{
				callback = new StorageAccess.PermissionCallback()
				{
					@Override
					public void onPermissionGranted()
					{
						// Reruns the whole method, collecting the source paths again and retrying
						// the rename now that access exists.
						FileOperationRunner.this.execute(operation, args);
					}

					@Override
					public void onPermissionNotGranted()
					{
						operation.onFinished(false, args);
					}

					@Override
					public void onWrongDirectory()
					{
						// Shows a long toast, then runs execute again, which rechecks access and
						// may request it once more.
						Context context = FileOperationRunner.this.context;

						Toast.makeText(context, context.getString(R.string.wrong_dir), Toast.LENGTH_LONG).show();

						FileOperationRunner.this.execute(operation, args);
					}
				};

				this.storage.requestAccess(args.file, callback);
			}
		}

		else
			operation.onFinished(success, args);
	}

}
