/*
 * Lists the device's audio files for cutting. AudioLoadTask queries the media store in the
 * background, keeps rows whose files exist, sorts them with sortList and hands them to the shared
 * AudioAdapter. Tapping a row opens the editor on that file's path. Sort mode and direction are
 * read from default preferences in onCreate, toggled from the options menu and written back by
 * each sortList call. The search view filters the adapter, and "filedel" or "fileren" events
 * cancel any running load and start a new one. Because the instance is retained, onViewCreated
 * loads only while dataLoaded is false.
 */
package valvidor.videotomp3converter.audioconverter.sakalam;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actions.MediaUtils;
import app.async.BackgroundTask;
import app.ui.ItemClickSupport;

import org.greenrobot.eventbus.Subscribe;

import common.AudioAdapter;
import common.AudioItem;
import base.BaseFragment;

import app.storage.AppDirectories;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import valvidor.videotomp3converter.audioconverter.R;

import org.greenrobot.eventbus.ThreadMode;

public class AudtioCutterFrag extends BaseFragment {
    public static final int INITIAL_VALUE
            = 0;
    public RecyclerView recyclerView;
    public TextView warningText;
    public ProgressBar progressBar;
    public AudioLoadTask loadTask;
    public AudioAdapter adapter;
    /**
     * 1 sorts by artist, 2 by size in kilobytes and 3 by duration; any other value leaves the
     * order unchanged. Each mode keeps its own direction flag below.
     */
    public int sortMode = 1;
    public boolean sortByNameAsc = true;
    public boolean sortByDurationAsc = true;
    public boolean sortBySizeAsc = true;
    public SharedPreferences prefs;

    /**
     * Sorts the list in place using the current mode and direction, then saves the mode and that
     * mode's direction flag. A null list returns before anything is saved.
     */
    public final void sortList(ArrayList<AudioItem> songsList) {
        if (songsList == null)
            return;
        Collections.sort(songsList, (audioItem1, audioItem2) -> {
            switch (sortMode) {
                case 1:
                    final String artist1 = audioItem1.artist;
                    final String artist2 = audioItem2.artist;
                    return sortByNameAsc ? artist1.compareToIgnoreCase(artist2) : artist2.compareToIgnoreCase(artist1);
                case 2:
                    // Compares by the difference of int values. Sizes 300 and 120 give 180 when
                    // ascending, so the 120 KB file comes first, and -180 when descending.
                    return sortBySizeAsc ? audioItem1.size.intValue() - audioItem2.size.intValue() : audioItem2.size.intValue() - audioItem1.size.intValue();
                case 3:
                    int ascending = audioItem1.duration.intValue() - audioItem2.duration.intValue();
                    int descending = audioItem2.duration.intValue() - audioItem1.duration.intValue();
                    return sortByDurationAsc ? ascending : descending;
                default:
                    return 0;
            }
        });
        // Only the active mode's direction is stored, under the single ascending key, so switching
        // modes overwrites the direction saved for the previous mode.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(AppDirectories.sortModeKey, sortMode);
        switch (sortMode) {
            case 1:
                editor.putBoolean(AppDirectories.sortAscKey, sortByNameAsc);
                break;
            case 2:
                editor.putBoolean(AppDirectories.sortAscKey, sortBySizeAsc);
                break;
            case 3:
                editor.putBoolean(AppDirectories.sortAscKey, sortByDurationAsc);
                break;
            default:
                break;
        }
        // commit writes synchronously, and this method also runs on AudioLoadTask's background
        // thread.
        editor.commit();

    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the adapter, loadTask and dataLoaded across configuration changes; onViewCreated
        // relies on this to skip reloading.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        adapter = new AudioAdapter(getContext());

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sortMode = prefs.getInt(AppDirectories.sortModeKey, 1);
        // The saved direction applies only to the saved mode's flag; the other two flags start
        // ascending.
        switch (sortMode) {
            case 1:
                sortByNameAsc = prefs.getBoolean(AppDirectories.sortAscKey, true);
                break;
            case 2:
                sortBySizeAsc = prefs.getBoolean(AppDirectories.sortAscKey, true);
                break;
            case 3:
                sortByDurationAsc = prefs.getBoolean(AppDirectories.sortAscKey, true);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_audio_editor, menu);
            final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // The filter is created on first use and then reused, so submitting and typing
                    // both filter through the same instance.
                    if (adapter.filter == null)
                        adapter.filter = adapter.new AudioFilter();
                    adapter.filter.filter(s);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    if (adapter.filter == null)
                        adapter.filter = adapter.new AudioFilter();
                    adapter.filter.filter(s);
                    return true;
                }
            });
            searchView.setQueryHint(getString(R.string.search));
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_album, container, false);
        recyclerView = layout.findViewById(R.id.recyclerview);
        warningText = layout.findViewById(R.id.txt_warn);
        progressBar = layout.findViewById(R.id.progressBar);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The position indexes filteredItems, the list the adapter shows after a search, so a
        // click maps to the visible row. An out-of-range index is caught and only logged.
        ItemClickSupport.getOrAttach(recyclerView).itemClickListener = new ItemClickSupport.ItemClickListener() {
            @Override
            public final void onItemClick(int position) {
                try {
                    final AudioItem songItem = adapter.filteredItems.get(position);
                    String path = songItem.data;
                    String name = songItem.title;
                    MediaUtils.startEditor(getContext(), path, name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        return layout;
    }

    /**
     * Delivered on the main thread, so the cancel flag is set and the task replaced on the UI
     * thread. Any other command is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String command) {
        if (command == null)
            return;
        if (command.equals("filedel") || command.equals("fileren")) {
            // state 3 means the task has already finished
            if (loadTask != null && loadTask.state != 3)
                loadTask.cancelled = true;
            loadTask = new AudioLoadTask();
            loadTask.execute(null);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Each sort item switches to its mode and flips that mode's direction. For example,
        // tapping Name while sortByNameAsc is true re-sorts Z to A by artist. Search returns early
        // without sorting, while unknown items still re-sort with the current settings.
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_search:
                return true;
            case R.id.action_name:
                sortMode = 1;
                if (sortByNameAsc)
                    sortByNameAsc = false;
                else
                    sortByNameAsc = true;
                break;
            case R.id.action_size:
                sortMode = 2;
                if (sortBySizeAsc)
                    sortBySizeAsc = false;
                else
                    sortBySizeAsc = true;
                break;

            case R.id.action_duration:
                sortMode = 3;
                if (sortByDurationAsc)
                    sortByDurationAsc = false;
                else
                    sortByDurationAsc = true;
                break;
            default:
                break;
        }
        sortList(adapter.filteredItems);
        adapter.notifyDataSetChanged();

        // Returning false lets other handlers see the selection too.
        return false;
    }



    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // dataLoaded is set at the end of AudioLoadTask.onPostExecute. After that, a retained
        // fragment only reattaches its existing adapter to the new view.
        if (!dataLoaded) {
            if (loadTask != null && loadTask.state != 3)
                loadTask.cancelled = true;
            loadTask = new AudioLoadTask();
            loadTask.execute(null);
        }
    }

    public final class AudioLoadTask extends BackgroundTask {
        @Override
        public final void onPreExecute() {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public final Object doInBackground(Object[] params) {
            Context context = AudtioCutterFrag.this.getContext();
            ArrayList<AudioItem> songItems = new ArrayList<>();
            String[] projection = {"_id", "artist", "title", "_data", "_display_name", "duration"};
            Cursor cursor = context.getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, "title");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int idColumn = cursor.getColumnIndex("_id");
                    int artistColumn = cursor.getColumnIndex("artist");
                    int titleColumn = cursor.getColumnIndex("title");
                    int dataColumn = cursor.getColumnIndex("_data");
                    cursor.getColumnIndex("_display_name");
                    int durationColumn = cursor.getColumnIndex("duration");
                    do {
                        // Checked once per row so a replaced task stops early. It returns null,
                        // which sortList ignores, and onPostExecute never uses the result because
                        // cancelled is still set.
                        if (cancelled) {
                            cursor.close();
                            songItems = null;
                            AudtioCutterFrag.this.sortList(songItems);
                            return songItems;
                        }
                        cursor.getLong(idColumn);
                        String artist = cursor.getString(artistColumn);
                        String title = cursor.getString(titleColumn);
                        String data = cursor.getString(dataColumn);
                        long duration = cursor.getLong(durationColumn);
                        File file = new File(data);
                        // Rows whose file no longer exists on disk are dropped. The size division
                        // truncates, so 1,500 bytes becomes 1.
                        if (file.exists()) {
                            // size in kilobytes
                            long sizeKb = file.length() / 1024L;
                            songItems.add(new AudioItem(title, artist, data, Long.valueOf(duration), Long.valueOf(sizeKb)));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            AudtioCutterFrag.this.sortList(songItems);
            return songItems;
        }

        @Override
        public final void onPostExecute(Object audioItems) {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            // The progress bar is hidden even for a cancelled task, which then leaves the adapter
            // and warning untouched.
            if (cancelled)
                return;
            final ArrayList<AudioItem> list = (ArrayList<AudioItem>) audioItems;
            // The adapter is updated only while the activity is alive, but dataLoaded is set
            // either way. items and filteredItems share the same list.
            if (getActivity() != null && !getActivity().isFinishing()) {
                adapter.items = list;
                adapter.filteredItems = list;
                adapter.notifyDataSetChanged();
            }
            dataLoaded = true;

            // The warning shows for a null or empty result and is hidden otherwise.
            if (list == null || list.size() < 1)
                warningText.setVisibility(View.VISIBLE);
            else
                warningText.setVisibility(View.GONE);
        }
    }

}
