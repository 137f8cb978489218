/*
 * Binds a list of video files to fast-scrolling RecyclerView rows. Each row shows the title,
 * duration and resolution, a thumbnail, the size, a badge for recent files, a saved-progress bar
 * and a popup menu. setMediaList stores the list, loads duration, width and height for all its
 * paths from MediaStore into metadataCache in one query, then refreshes the view. On bind, a row
 * without a cached duration starts a MetadataTask, which reads the file with the platform
 * retriever and falls back to FFmpeg. The task writes to the row only while the row's duration
 * view is still tagged with that task. Thumbnails come from the image loader's disk cache when
 * present; otherwise a ThumbnailTask is tracked in the shared ThumbnailCache list.
 */
package app.video.ui;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.admob.ads.FFmpegMeta;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.async.BackgroundTask;
import app.async.IntArrays;
import app.format.DurationFormatter;
import app.model.MediaMetadata;
import app.storage.FileUtils;
import app.thumbnail.ThumbnailCache;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.video.objcts.MediaWrapper;

public final class VideoListAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {

    public final Context context;
    /**
     * Set once, when the adapter is built, to now minus three calendar days. An adapter built at
     * noon on the 10th badges files modified after noon on the 7th.
     */
    public final long recentCutoffMillis;
    /**
     * getSelectedItems reads only the keys, so a position counts as selected while it is present,
     * even if it maps to false.
     */
    public final SparseBooleanArray selectedItems;
    /**
     * Holds playback progress per file under the file path followed by "prog100".
     */
    public final SharedPreferences prefs;
    /**
     * setMediaList and MetadataTask fill this map with MediaMetadata values under boxed path hash
     * codes. MetadataTask writes from its worker thread, so the map is synchronized.
     */
    public final Map metadataCache = Collections.synchronizedMap(new HashMap());
    /**
     * When true, VideoListClickListener hides the rename item in the row menu.
     */
    public boolean hideRename;
    public ArrayList<MediaWrapper> mediaList;

    public VideoListAdapter(Context context) {
        this.context = context;
        this.mediaList = null;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -3);
        this.recentCutoffMillis = cal.getTime().getTime();
        this.selectedItems = new SparseBooleanArray();
        this.prefs = context.getSharedPreferences("localpref", Context.MODE_PRIVATE);
    }

    /**
     * Creates the shared cache if needed and flags as cancelled each task for which
     * IntArrays.isEqual(state, 2) holds. It then empties the list, whatever each task's state.
     */
    public static void cancelThumbnailTasks() {
        if (ThumbnailCache.instance == null) {
            ThumbnailCache.instance = new ThumbnailCache();
        }
        ArrayList tasks = ThumbnailCache.instance.tasks;
        Iterator it = tasks.iterator();
        while (it.hasNext()) {
            BackgroundTask t = (BackgroundTask) it.next();
            if (t != null && IntArrays.isEqual(t.state, 2)) {
                t.cancelled = true;
            }
        }
        tasks.clear();
    }

    @Override
    public final String getSectionName(int index) {
        try {
            if (this.mediaList != null && this.mediaList.get(index) != null) {
                String name = mediaList.get(index).fileName;
                if (name != null && name.length() > 0) {
                    return String.valueOf(name.charAt(0)).toUpperCase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Items come out in the sparse array's ascending key order. A key past the end of the list
     * throws inside the try, so the result keeps only the items added before it.
     */
    public final ArrayList<MediaWrapper> getSelectedItems() {
        ArrayList<MediaWrapper> result = new ArrayList<>();
        try {
            if (this.mediaList == null || this.selectedItems == null) {
                return result;
            }
            for (int i = 0; i < this.selectedItems.size(); i++) {
                int pos = this.selectedItems.keyAt(i);
                result.add(this.mediaList.get(pos));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public final void setMediaList(ArrayList<MediaWrapper> mediaList) {
        this.mediaList = mediaList;
        if (mediaList != null) {
            try {
                int paramSize = mediaList.size();
                String[] params = new String[paramSize];
                for (int i = 0; i < paramSize; i++) {
                    params[i] = mediaList.get(i).filePath;
                }
                // An empty list skips the query, because an IN clause needs at least one value.
                if (paramSize >= 1) {
                    List<String> placeholders = Collections.nCopies(paramSize, "?");
                    // With three paths this reads "_data IN (?,?,?)", and params supplies the
                    // three paths in list order.
                    String selection = "_data IN (" + TextUtils.join(",", placeholders) + ")";
                    Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    String[] projection = new String[]{"_data", "duration", "width", "height"};
                    ContentResolver resolver = this.context.getContentResolver();
                    Cursor cursor = resolver.query(uri, projection, selection, params, null);
                    if (cursor != null) {
                        // Rows come back in cursor order, not list order, which does not matter
                        // because each row is keyed by its own path.
                        if (cursor.moveToFirst()) {
                            int rows = cursor.getCount();
                            int dataIndex = cursor.getColumnIndex("_data");
                            int durationIndex = cursor.getColumnIndex("duration");
                            int widthIndex = cursor.getColumnIndex("width");
                            int heightIndex = cursor.getColumnIndex("height");
                            for (int j = 0; j < rows; j++) {
                                // The key is the path's String hash code, the same key
                                // onBindViewHolder and MetadataTask compute from filePath.
                                int pathHash = cursor.getString(dataIndex).hashCode();
                                String duration = cursor.getString(durationIndex);
                                String height = cursor.getString(heightIndex);
                                String width = cursor.getString(widthIndex);
                                // A row missing any of the three values is not cached, so that
                                // file gets a MetadataTask when it is bound.
                                if (metadataCache != null && duration != null && height != null && width != null) {
                                    metadataCache.put(pathHash, new MediaMetadata(duration, width, height));
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                // On failure, entries already stored stay in the cache and the view is still
                // refreshed.
                e.printStackTrace();
            }
        }
        // This also runs for a null list, which then shows as empty.
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        if (this.mediaList != null) {
            return this.mediaList.size();
        }
        return 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates VideoViewHolder.
        VideoViewHolder viewHolder = (VideoViewHolder) holder;
        int index = viewHolder.getBindingAdapterPosition();
        MediaWrapper mediaWrapper = this.mediaList.get(index);
        String fileName = mediaWrapper.fileName;
        viewHolder.titleView.setText(fileName);
        SparseBooleanArray selected = this.selectedItems;
        if (selected != null) {
            viewHolder.itemView.setSelected(selected.get(index));
        }
        try {
            int pathHash = mediaWrapper.filePath.hashCode();
            // The int key is boxed to an Integer, which matches the Integer keys put in
            // setMediaList and MetadataTask.
            MediaMetadata metadata = (MediaMetadata) metadataCache.get(pathHash);
            TextView durationView = viewHolder.durationView;
            TextView resolutionView = viewHolder.resolutionView;
            // The views remember the task last started for them, so an older task of a recycled
            // row leaves them alone.
            durationView.setTag(null);
            if (metadata != null && metadata.duration != null) {
                // A duration that is not a number makes parseLong throw; the catch below prints it
                // and the rest of the bind still runs.
                durationView.setText(DurationFormatter.formatDuration(Long.parseLong(metadata.duration)));
                String width = metadata.width;
                String height = metadata.height;
                // Width "1920" and height "1080" give "1920x1080"; only a height of "1080" gives
                // "1080".
                resolutionView.setText((width != null ? width + "x" : "") + (height != null ? height : ""));
            } else {
                // "0:00" stays until MetadataTask posts its result to this view. A cached entry
                // without a duration is read again.
                durationView.setText("0:00");
                resolutionView.setText("");
                MetadataTask task = new MetadataTask(durationView, resolutionView);
                durationView.setTag(task);
                task.execute(new String[]{mediaWrapper.filePath});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This check sits outside the try, so an uninitialised image loader makes the whole bind
        // throw.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            throw new IllegalStateException("ImageLoader must be init with configuration before using");
        }
        String uri = mediaWrapper.uri.toString();
        // The disk cache is keyed by the media URI string; a cached file that exists is shown
        // through displayImage.
        File file = imageLoader.getDiskCache().get(uri);
        ImageView imageView = viewHolder.coverView;
        if (file == null || !file.exists()) {
            if (ThumbnailCache.instance == null) {
                ThumbnailCache.instance = new ThumbnailCache();
            }
            ThumbnailCache cache = ThumbnailCache.instance;
            String path = mediaWrapper.filePath;
            ThumbnailCache.ThumbnailTask cached = null;
            if (imageView != null) {
                // On a recycled row, the placeholder drawable from an earlier bind gives the
                // thumbnail task that was started for it.
                Drawable drawable = imageView.getDrawable();
                if (drawable instanceof ThumbnailCache.ThumbnailDrawable) {
                    cached = ((ThumbnailCache.ThumbnailDrawable) drawable).taskRef.get();
                }
            }
            ArrayList<ThumbnailCache.ThumbnailTask> list = cache.tasks;
            // a task already loading this path is kept, any other one is cancelled
            boolean needNew = true;
            if (cached != null) {
                String existingPath = cached.path;
                if (existingPath != null && existingPath == path) {
                    needNew = false;
                } else {
                    // The old task is dropped from the shared list and flagged, so
                    // cancelThumbnailTasks no longer sees it.
                    list.remove(cached);
                    cached.cancelled = true;
                }
            }
            if (needNew) {
                // The new task is registered in the shared list, and the placeholder drawable
                // links the view back to it for the next bind.
                ThumbnailCache.ThumbnailTask task = cache.new ThumbnailTask(imageView, this.context);
                list.add(task);
                Drawable placeholder = new ThumbnailCache.ThumbnailDrawable(this.context.getResources(), task);
                imageView.setImageDrawable(placeholder);
                task.execute(new String[]{path});
            }
        } else {
            imageLoader.displayImage(uri, new ImageViewAware(imageView));
        }
        viewHolder.sizeView.setText(FileUtils.formatFileSize(mediaWrapper.getSize()));
        // A file modified after recentCutoffMillis shows the badge.
        viewHolder.newBadgeView.setVisibility(mediaWrapper.getDateModified() > this.recentCutoffMillis ? View.VISIBLE : View.INVISIBLE);
        // The listener captures the bound index; VideoListMenuListener reads mediaList at that
        // index when an item is clicked.
        viewHolder.menuView.setOnClickListener(new VideoListClickListener(this, index));
        int savedProgress = prefs.getInt(mediaWrapper.filePath + "prog100", 0);
        ProgressBar progressBar = viewHolder.progressView;
        // A stored value of 0 or 1 hides the bar; a value of 45 shows it at 45.
        if (savedProgress > 1) {
            progressBar.setProgress(savedProgress);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single row layout, so viewType is ignored.
        return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_list, parent, false));
    }

    /**
     * Caches each row's child views once when the row is inflated.
     */
    public static final class VideoViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView sizeView;
        public final TextView durationView;
        public final TextView resolutionView;
        public final ImageView coverView;
        public final ImageView menuView;
        public final ImageView newBadgeView;
        public final ProgressBar progressView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.txt_title);
            this.sizeView = itemView.findViewById(R.id.txt_size);
            this.durationView = itemView.findViewById(R.id.txt_duration);
            this.resolutionView = itemView.findViewById(R.id.txt_resolution);
            this.coverView = itemView.findViewById(R.id.img_cover);
            this.menuView = itemView.findViewById(R.id.img_menu);
            this.newBadgeView = itemView.findViewById(R.id.img_new);
            ImageView subtleView = itemView.findViewById(R.id.img_subtle);
            this.progressView = itemView.findViewById(R.id.progressBar3);
        }
    }

    /**
     * Fetches one file's duration and size off the bind path and stores the result in the
     * adapter's metadataCache. The views are held weakly, so a pending task does not keep a
     * discarded row in memory.
     */
    public final class MetadataTask extends BackgroundTask {

        public final WeakReference<TextView> durationRef;
        public final WeakReference<TextView> resolutionRef;

        public MetadataTask(TextView txtDuration, TextView txtResolution) {
            this.durationRef = new WeakReference<>(txtDuration);
            this.resolutionRef = new WeakReference<>(txtResolution);
        }

        @Override
        public final Object doInBackground(Object[] args) {
            // The first element of the String[] arguments is the file path.
            String path = ((String[]) args)[0];
            int pathHash;
            try {
                pathHash = path.hashCode();
            } catch (Exception e) {
                e.printStackTrace();
                // A null path makes hashCode throw, so the result is cached under key -1.
                pathHash = -1;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String duration = null;
            String height = null;
            String width = null;
            try {
                // If any step throws, the values not yet read stay null; release runs in finally
                // either way.
                retriever.setDataSource(path);
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // fall back to FFmpeg when the platform retriever gives no duration
            boolean invalidDuration = duration == null || duration.equals("0");
            // A duration of "0" also counts as missing. If the fallback throws, the fields it had
            // not yet overwritten keep the platform retriever's values.
            if (invalidDuration) {
                FFmpegMeta retrieverEx = new FFmpegMeta();
                try {
                    retrieverEx.setDataSource(path);
                    duration = retrieverEx.extractMeta("duration");
                    height = retrieverEx.extractMeta("video_height");
                    width = retrieverEx.extractMeta("video_width");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    retrieverEx.release();
                }
            }
            // The result is stored even when every field is null. Later binds of this path then
            // hit the cache, and start a new task only while the duration is missing.
            MediaMetadata metadata = new MediaMetadata(duration, width, height);
            if (metadataCache != null) {
                metadataCache.put(pathHash, metadata);
            }
            return metadata;
        }

        @Override
        public final void onPostExecute(Object result) {
            MediaMetadata metadata = (MediaMetadata) result;
            try {
                // A cancelled task, a null result, or views that now belong to a newer task are left
                // untouched.
                TextView owned = this.durationRef.get();
                if (!this.cancelled && metadata != null && owned != null && owned.getTag() == this) {
                    // When both retrievers gave no duration, parseLong throws on null. The catch
                    // then leaves the "0:00" set at bind and an empty resolution.
                    owned.setText(DurationFormatter.formatDuration(Long.parseLong(metadata.duration)));
                    TextView resolutionView = this.resolutionRef.get();
                    if (resolutionView != null) {
                        String width = metadata.width;
                        String height = metadata.height;
                        resolutionView.setText((width != null ? width + "x" : "") + (height != null ? height : ""));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
