/*
 * Displays track names with an audio icon and filters them by a case-insensitive substring,
 * keeping a matching list of file paths in step. The constructor points both the shown lists and
 * the full lists at the caller's name and path lists. The filter builds new lists from the full
 * ones, and publishResults swaps the shown names and paths together. Options taps report the
 * position within the currently shown list to SelectTrack, which lines up with getNameList and
 * getPathList.
 */
package valvidor.videotomp3converter.audioconverter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.audiocutter.SelectTrack;
import valvidor.videotomp3converter.audioconverter.result.ResultExAudio;

public class SonglistAdapterFilter extends BaseAdapter implements Filterable {
    Context context;
    /**
     * Names currently shown; each published filter result replaces this list.
     */
    ArrayList<String> result;
    int imageID;
    /**
     * Full name list that the filter searches; it is only set in the constructor, so every
     * filtering starts from all names.
     */
    ArrayList<String> filer_result;
    ArrayList<String> path;
    /**
     * Paths currently shown, index-aligned with result, while path keeps the full list aligned
     * with filer_result.
     */
    ArrayList<String> filer_path;
    private static LayoutInflater inflater = null;
    SelectTrack tone;
    ResultExAudio mFragment;
    ValueFilter valueFilter;
    public SonglistAdapterFilter(SelectTrack selectTrack, Context context,
                                 ArrayList<String> resultNameList, ArrayList<String> pathList) {
        tone = selectTrack;
        imageID = R.drawable.ic_audio;
        result = resultNameList;
        filer_result = resultNameList;
        path = pathList;
        filer_path = pathList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<String> getNameList()
    {
        return result;
    }
    public ArrayList<String> getPathList()
    {
        return filer_path;
    }
    public class Holder {
        TextView tv;
        ImageView img;
        ImageView options;
    }

    @Override
    public int getCount() {
        return result.size();
    }

    @Override
    public String getItem(int position) {
        return result.get(position);
    }

    /**
     * Uses indexOf, so duplicate names share the id of their first match; with names a, b, a,
     * position 2 gives id 0.
     */
    @Override
    public long getItemId(int position) {
        return result.indexOf(getItem(position));
    }

    /**
     * Created once and reused, so its last filtered paths persist between calls.
     */
    @Override
    public Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        View rowView;

        rowView = inflater.inflate(R.layout.result_row, null);
        holder.tv = (TextView) rowView.findViewById(R.id.result_text);
        holder.img = (ImageView) rowView.findViewById(R.id.result_image);
        holder.options = (ImageView) rowView.findViewById(R.id.result_more_options);

        holder.tv.setText(result.get(position));
        holder.img.setImageResource(imageID);
        // The position indexes the filtered list as it stood at bind time; a null SelectTrack
        // makes the tap do nothing.
        holder.options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tone != null) {
                    tone.onContextPopupMenu(v, position);
                }
            }
        });

        return rowView;
    }
    private class ValueFilter extends Filter {
        // The paths of the last filtering, handed to filer_path with the names in publishResults.
        private ArrayList<String> filteredPaths;

        // Invoked in a worker thread to filter the data according to the
        // constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<String> filterList = new ArrayList<>();

            // Requires path to be at least as long as filer_result, since the same index is read
            // from both. For example, names Song, Intro and song2 with constraint "so" compare as
            // SONG, INTRO and SONG2 against SO, which keeps Song and song2 along with the paths at
            // indexes 0 and 2.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<String> filterPathList = new ArrayList<>();
                for (int i = 0; i < filer_result.size(); i++) {
                    if ((filer_result.get(i).toUpperCase())
                            .contains(constraint.toString().toUpperCase())) {

                        filterList.add(filer_result.get(i));
                        filterPathList.add(path.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
                filteredPaths = filterPathList;
            } else {
                // A null or empty constraint restores the full lists rather than showing nothing.
                results.count = filer_result.size();
                results.values = filer_result;
                filteredPaths = path;
            }
            return results;

        }

        // Invoked in the UI thread to publish the filtering results in the
        // user interface.
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Names and paths are replaced together before notifying, so getNameList and
            // getPathList stay aligned when the list redraws.
            result = (ArrayList<String>) results.values;
            filer_path = filteredPaths;

            notifyDataSetChanged();
        }

    }
}
