/*
 * Defines an operation whose completion is reported through onFinished, with a success flag and a
 * target that wraps a file.
 */
package file.operation;

import androidx.annotation.NonNull;

import java.io.File;

public abstract class FileOperation<A extends FileOperation.OperationTarget>
{

	public abstract static class OperationTarget
	{

		@NonNull
		public final File file;

		protected OperationTarget(@NonNull File file)
		{
			this.file = file;
		}
	}

	public abstract void onFinished(boolean success, A extra);

}
