/*
 * Lets the user find videos by typing part of a file path. LoadVideosTask reads every existing
 * video file from the MediaStore into mediaList in the background. Each query of two or more
 * characters runs SearchVideosTask, which filters that list by a case-insensitive substring match
 * and gives the matches to the adapter. A query typed before loading ends is kept in lastQuery
 * with queryPending set and runs when loading finishes; a delete or rename event reloads the list
 * the same way. Tapping a result opens a video tool chosen by the app-wide counter.
 */
package valvidor.videotomp3converter.audioconverter.video.sakalam;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.video.ui.VideoListAdapter;

import app.async.BackgroundTask;

import base.BaseFragment;

import app.util.ActivityUtils;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;


import valvidor.videotomp3converter.audioconverter.MyApplication;
import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.video.objcts.MediaWrapper;

import org.greenrobot.eventbus.ThreadMode;

import app.ui.ItemClickSupport;

import app.videoutil.MediaUtils;

public class sak_search extends BaseFragment {
    public SearchVideosTask searchTask;
    /**
     * Position of the last tapped row, or -1 before any tap. onResume redraws that row.
     */
    public int selectedPosition = -1;
    /**
     * Set when a search has to wait for LoadVideosTask. That task's onPostExecute then runs
     * lastQuery and clears this flag.
     */
    public boolean queryPending = false;
    public boolean listLoaded;
    /**
     * The latest query: the raw text while it waits for the list, or the lowercased text after a
     * search over a non-empty list.
     */
    public String lastQuery;

    public final void searchVideos(String query) {
        // A running search is flagged cancelled so its late results are dropped. The new query is
        // passed as the only element of the params array.
        if (searchTask != null && searchTask.state != 3) {
            searchTask.cancelled = true;
        }
        searchTask = new SearchVideosTask();
        searchTask.execute(new String[]{query});
    }

    public final class LoadVideosTask extends BackgroundTask {
        @Override
        public final void onPreExecute() {
            // The list is cleared before loading, so a search that runs during the load finds
            // nothing rather than old entries.
            mediaList.clear();
        }

        @Override
        public final Object doInBackground(Object[] params) {
            Context context = sak_search.this.getContext();
            String[] projection = {"bucket_id", "bucket_display_name", "datetaken", "_data"};
            // Sorted newest first by date_added. Only the _data column is read, and it is used as
            // the file path.
            Cursor cursor = app.actions.MediaUtils.queryMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, "date_added DESC");
            ArrayList<MediaWrapper> videos = new ArrayList<>();
            Context applicationContext = context.getApplicationContext();
            PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(applicationContext.getString(R.string.pref_show_hidenvid), false);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("_data");
                    do {
                        // The cancelled flag is checked on every row. A cancelled task closes the
                        // cursor and returns null, which onPostExecute ignores.
                        if (this.cancelled) {
                            cursor.close();
                            return null;
                        }
                        String path = cursor.getString(columnIndex);
                        // Rows with a null or empty path, or whose file no longer exists, are
                        // skipped.
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                videos.add(new MediaWrapper(file.getAbsolutePath()));
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return videos;
        }

        @Override
        public final void onPostExecute(Object result) {
            ArrayList<MediaWrapper> videos = (ArrayList<MediaWrapper>) result;
            if (!this.cancelled && videos != null) {
                // A copy of the result becomes the search source. The list is marked loaded and
                // any query typed during loading is run.
                mediaList = (ArrayList<MediaWrapper>) videos.clone();
                listLoaded = true;
                if (queryPending) {
                    queryPending = false;
                    if (lastQuery != null) {
                        searchVideos(lastQuery);
                    }
                }
            }
        }

    }

    public final class SearchVideosTask extends BackgroundTask {
        @Override
        public final void onPreExecute() {
        }

        @Override
        public final Object doInBackground(Object[] params) {
            ArrayList<MediaWrapper> matches = new ArrayList<>();
            // Both the query and each path are lowercased, so "Cam" matches
            // "/storage/DCIM/Camera/a.mp4" because "cam" is in "/storage/dcim/camera/a.mp4".
            String query = ((String[]) params)[0].toLowerCase();
            if (mediaList != null) {
                if (mediaList.size() > 0) {
                    for (MediaWrapper mediaWrapper : mediaList) {
                        if (this.cancelled) {
                            return null;
                        }
                        String path = mediaWrapper.filePath;
                        if (path != null && path.toLowerCase().contains(query)) {
                            matches.add(mediaWrapper);
                        }
                    }
                    // lastQuery changes only when the list held at least one video. A null or
                    // empty list gives an empty result.
                    lastQuery = ((String[]) params)[0].toLowerCase();
                    return matches;
                }
            }
            return matches;
        }

        @Override
        public final void onPostExecute(Object result) {
            ArrayList<MediaWrapper> matches = (ArrayList<MediaWrapper>) result;
            if (!this.cancelled && matches != null) {
                // Results are applied only if the task was not cancelled and the RecyclerView is
                // not computing a layout. Otherwise this result is dropped and the shown list
                // stays as it was.
                if (recyclerView != null && !recyclerView.isComputingLayout()) {
                    if (adapter != null) {
                        adapter.setMediaList(matches);
                    }
                }
            }
        }
    }

    public RecyclerView recyclerView;
    public VideoListAdapter adapter;
    public ArrayList<MediaWrapper> mediaList;
    public LoadVideosTask loadVideosTask;

    /**
     * Cancels and forgets any unfinished load and search tasks, and stops the adapter's thumbnail
     * work. It runs when the view or the fragment goes away.
     */
    public final void cancelTasks() {
        if (this.loadVideosTask != null && this.loadVideosTask.state != 3) {
            this.loadVideosTask.cancelled = true;
            this.loadVideosTask = null;
        }
        if (this.searchTask != null && this.searchTask.state != 3) {
            this.searchTask.cancelled = true;
            this.searchTask = null;
        }
        if (this.adapter != null) {
            VideoListAdapter.cancelThumbnailTasks();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mediaList = new ArrayList<>();
        adapter = new VideoListAdapter(getContext());
        this.adapter.hideRename = true;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.ac_v_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextChange(String newText) {
                // Runs on every edit longer than one character, so "ab" searches but "a" does not;
                // shorter text leaves the current results shown. Before the list is loaded, the
                // text is only stored.
                if (newText != null && newText.length() > 1) {
                    if (listLoaded) {
                        searchVideos(newText);
                    } else {
                        lastQuery = newText;
                        queryPending = true;
                    }
                }
                return true;
            }

            @Override
            public final boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }
        });
        // Opens the search field expanded instead of as an icon.
        searchView.setIconified(false);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_album, viewGroup, false);
        this.recyclerView = root.findViewById(R.id.recyclerview);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ItemClickSupport.getOrAttach(this.recyclerView).itemClickListener = new ItemClickSupport.ItemClickListener() {
            @Override
            public final void onItemClick(int position) {
                if (adapter != null) {
                    try {
                        selectedPosition = position;
                        int counter = MyApplication.instance.counter;
                        // The tapped row is remembered for onResume. The app-wide counter picks
                        // the tool: 1 opens the video cutter, 2 the video-to-MP3 screen, and any
                        // other value does nothing. A bad position throws, and the exception is
                        // only printed.
                        if (counter == 1) {
                            MediaUtils.openVideoCutter(getContext(), adapter.mediaList.get(position).filePath);
                            return;
                        } else if (counter == 2) {
                            MediaUtils.openVideoToMp3(getContext(), adapter.mediaList.get(position).filePath);
                            return;
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        this.recyclerView.setAdapter(this.adapter);
        return root;
    }

    @Override
    public final void onDestroy() {
        cancelTasks();
        // After the tasks are cancelled, the list is released along with the fragment.
        mediaList = null;
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        cancelTasks();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null) {
            // Ignored while a load is still running. A reload also needs an earlier query to run
            // again.
            if (ActivityUtils.isTaskFinished(loadVideosTask)) {
                // Only delete and rename events rerun the last query, on a list loaded again so
                // that it holds the files as they are now.
                if (event.equals("filedel") || event.equals("fileren")) {
                    if (lastQuery != null) {
                        queryPending = true;
                        this.loadVideosTask = new LoadVideosTask();
                        this.loadVideosTask.execute(null);
                    }
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (adapter != null) {
            // Redraws the last tapped row when this screen comes back into view.
            if (selectedPosition >= 0) {
                adapter.notifyItemChanged(selectedPosition);
            }
        }
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // A null bundle means a fresh start. Otherwise the retained list is reused without another
        // query, unless its load was cancelled with the old view before it finished.
        if (bundle == null || !listLoaded) {
            // Any earlier unfinished load is flagged cancelled, so only the new task fills
            // mediaList.
            if (this.loadVideosTask != null) {
                if (loadVideosTask.state != 3) {
                    this.loadVideosTask.cancelled = true;
                }
            }
            this.loadVideosTask = new LoadVideosTask();
            this.loadVideosTask.execute(null);
        }
    }

}
