/*
 * Builds gallery rows of media items, each with a thumbnail, duration, title and an options button
 * whose taps go to the owning fragment's popup handler with the row's current position. setData
 * sorts the items before handing them to the base adapter. While the first-time flag is set,
 * getView binds a row and starts a ProcessGalleryFile task that fills the row's views, remembering
 * the task in a set. Once the flag is cleared, each later getView cancels and forgets every
 * remembered task instead of starting new ones.
 */
package valvidor.videotomp3converter.audioconverter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.model.MediaObject;
import valvidor.videotomp3converter.audioconverter.result.ResultTrimVideo;
import valvidor.videotomp3converter.audioconverter.util.ProcessGalleryFile;

public class ImageAdapterPopup extends CommonAdapter<MediaObject> {
    private static final String TAG = ImageAdapterPopup.class.getSimpleName();
    ResultTrimVideo mFragment;

    /**
     * Stored on the row view as its tag so a recycled row reuses its looked-up child views;
     * position and object are rewritten on every bind.
     */
    public static class ViewHolder {
        public ImageView imgThumb;
        public ImageView more;
        public TextView videoDuration;
        public TextView title;
        public int position;
        public MediaObject object;
    }

    private Context mContext;
    /**
     * Holds tasks started by getView that have not yet been cancelled; cancelAll empties it.
     */
    private Set<ProcessGalleryFile> tasks;
    /**
     * Starts true; while it is true getView starts loading tasks, and while it is false getView
     * cancels them.
     */
    private boolean isFirstTime;

    public ImageAdapterPopup(ResultTrimVideo fragment, Context c) {
        this.mFragment = fragment;
        mContext = c;
        isFirstTime = true;
        tasks = new HashSet<>();
    }

    public void setFirstTime(boolean firstTime) {
        isFirstTime = firstTime;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            holder.position = position;
            convertView = vi.inflate(R.layout.video_row_pop_up, null);

            holder.imgThumb = (ImageView) convertView.findViewById(R.id.image_preview);
            holder.videoDuration = (TextView) convertView.findViewById(R.id.duration);
            holder.title = (TextView) convertView.findViewById(R.id.file_name);
            holder.more = (ImageView) convertView.findViewById(R.id.video_more);
            // Read the position from the holder so recycled rows report their current item
            final ViewHolder clickHolder = holder;
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFragment != null) {
                        mFragment.onContextPopupMenu(v, clickHolder.position);
                    }
                }
            });

        } else {
            holder = (ViewHolder) convertView.getTag();
            // Updated on reuse so the options listener, which reads the holder, reports this
            // bind's position.
            holder.position = position;
        }

        // Shows the placeholder until the new task fills the thumbnail, so a recycled row does not
        // keep showing the previous item's image.
        holder.imgThumb.setImageResource(R.drawable.loading);
        holder.object = getItem(position);

        convertView.setTag(holder);

        if (isFirstTime) {
            ProcessGalleryFile processGalleryFile = new ProcessGalleryFile(holder.imgThumb, holder.videoDuration, holder.title, holder.object.getPath(), holder.object.getMediaType());
            if (tasks == null) {
                tasks = new HashSet<>();
            }
            // A task is started only if no equal task is already held; if execute throws, the task
            // is not recorded and the row keeps the placeholder.
            if (!tasks.contains(processGalleryFile)) {
                try {
                    processGalleryFile.execute();
                    tasks.add(processGalleryFile);
                } catch (Exception e) {
                }
            }
        } else
            try {
                // Every bind with the flag cleared cancels all tracked tasks, and a failure there
                // is ignored so the row is still returned.
                cancelAll();
            } catch (Exception e) {
            }

        return convertView;
    }

    @Override
    public void setData(List<MediaObject> values) {
        // Sorts the caller's list in place by MediaObject's natural order; a null list is passed
        // on unsorted.
        if (values != null)
            Collections.sort(values);
        super.setData(values);
    }

    /**
     * Cancels each task with interruption allowed and removes it through the iterator, so the set
     * can be emptied while it is being walked.
     */
    public void cancelAll() throws Exception {
        for (Iterator<ProcessGalleryFile> iterator = tasks.iterator();
             iterator.hasNext(); ) {
            ProcessGalleryFile task = iterator.next();
            task.cancel(true);
            iterator.remove();
        }
    }
}
