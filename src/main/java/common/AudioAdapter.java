/*
 * Feeds a RecyclerView from two lists: items holds every audio entry and filteredItems holds the
 * subset on screen. The filter reads items and builds a new list off the UI thread, and
 * publishResults swaps that list in as filteredItems and redraws. Nothing else in the adapter
 * fills filteredItems, so it stays empty until the list is assigned directly or a filter run
 * completes.
 */
package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.format.DurationFormatter;
import app.storage.FileUtils;

import valvidor.videotomp3converter.audioconverter.R;

/**
 * The device's audio files: title, duration and size a row. filteredItems is what shows; the
 * filter keeps the items whose title contains the query.
 */
public final class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioHolder> {
    public final Context context;
    public ArrayList<AudioItem> items;
    public ArrayList<AudioItem> filteredItems;
    public AudioFilter filter;

    public AudioAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null filteredItems counts as zero rows, so nothing is bound before data arrives.
        return filteredItems == null ? 0 : filteredItems.size();
    }

    @Override
    public AudioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AudioHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audio, parent, false));
    }

    @Override
    public void onBindViewHolder(AudioHolder holder, int position) {
        AudioItem item = filteredItems.get(position);
        holder.title.setText(item.title);
        holder.duration.setText(DurationFormatter.formatDuration(item.duration));
        // item.size is multiplied by 1024 before formatting, so it is treated as a count of
        // 1024-byte units.
        holder.size.setText(FileUtils.formatFileSize(item.size * 1024));
    }

    public static final class AudioHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView duration;
        public final TextView size;

        public AudioHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_title);
            duration = itemView.findViewById(R.id.txt_duration);
            size = itemView.findViewById(R.id.txt_size);
        }
    }

    public final class AudioFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence query) {
            ArrayList<AudioItem> found = new ArrayList<>();
            // A null query becomes empty text, and every title contains "", so all items with a
            // title pass.
            String text = query == null ? "" : query.toString().toLowerCase();
            if (items != null) {
                for (AudioItem item : items) {
                    // Items with a null title never match, even for an empty query, and matching
                    // ignores case.
                    if (item.title != null && item.title.toLowerCase().contains(text)) {
                        found.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence query, FilterResults results) {
            // This replaces the shown list as a whole, and filtering never changes items itself.
            filteredItems = (ArrayList<AudioItem>) results.values;
            notifyDataSetChanged();
        }
    }
}
