/*
 * Produces video cover frames on a background task and writes each one to the universal image
 * loader's disk cache. A view is paired with its task through a placeholder ThumbnailDrawable that
 * holds a weak reference to that task. When a frame is ready, the task sets the bitmap only if the
 * view still shows its own placeholder, so a recycled view never gets another file's cover.
 */
package app.thumbnail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.async.BackgroundTask;

/**
 * Makes video covers from a frame of the file. Each finished frame goes into the image loader's
 * disk cache under the file's uri, so later binds load it from there.
 */
public final class ThumbnailCache {
    public static ThumbnailCache instance;
    /** The tasks that are running, so that a list can cancel them. */
    public final ArrayList tasks = new ArrayList();

    public final class ThumbnailTask extends BackgroundTask {
        /**
         * The view is held weakly, so a pending task does not keep a discarded view alive.
         */
        public final WeakReference<ImageView> imageRef;
        public final Context context;
        public String path;

        public ThumbnailTask(ImageView imageView, Context context) {
            this.imageRef = new WeakReference<>(imageView);
            this.context = context;
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Only the first parameter, the video path, is read.
            path = ((String[]) params)[0];
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            // A cancelled task still returns its frame but skips the cache write.
            if (frame != null && !cancelled) {
                try {
                    ImageLoader.getInstance().getDiskCache().save(Uri.fromFile(new File(path)).toString(), frame);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return frame;
        }

        @Override
        public void onPostExecute(Object result) {
            // The task is removed first, so the list of running tasks shrinks even when no bitmap
            // is set.
            tasks.remove(this);
            ImageView imageView = imageRef.get();
            // The view shows the frame only while it still waits for this task.
            if (!cancelled && result != null && imageView != null) {
                Drawable drawable = imageView.getDrawable();
                if (drawable instanceof ThumbnailDrawable && ((ThumbnailDrawable) drawable).taskRef.get() == this) {
                    imageView.setImageBitmap((Bitmap) result);
                }
            }
        }
    }

    /** The empty cover a view shows while its task runs; it links back to that task. */
    public static final class ThumbnailDrawable extends BitmapDrawable {
        public final WeakReference<ThumbnailTask> taskRef;

        public ThumbnailDrawable(Resources resources, ThumbnailTask task) {
            super(resources, (Bitmap) null);
            this.taskRef = new WeakReference<>(task);
        }
    }
}
