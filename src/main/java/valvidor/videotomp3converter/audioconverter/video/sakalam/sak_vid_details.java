/*
 * Shows the videos of one folder, named in the fragment arguments, as a list, and sends a tapped
 * video to the video cutter or the video-to-MP3 screen depending on the mode argument.
 * LoadVideosTask fills the shared adapter in two passes. It first shows a quick folder query as a
 * progress update, then applies a full listing only when that listing's size differs. A running
 * load is flagged cancelled before a new load starts and when the view or the fragment is
 * destroyed, and the task checks that flag before it touches the UI. A long press opens an action
 * mode whose selection lives in the adapter's selectedItems, and its menu items act on the
 * selected videos. The sort menu items and the "filedel" and "fileren" event strings cause a
 * reload.
 */
package valvidor.videotomp3converter.audioconverter.video.sakalam;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.video.ui.VideoListAdapter;
import app.async.BackgroundTask;
import app.async.TaskExecutor;
import app.async.TaskRunnable;
import base.BaseFragment;
import app.storage.AppDirectories;
import app.ui.ItemClickSupport;
import app.util.ActivityUtils;
import app.videoutil.IoUtils;
import app.videoutil.MediaUtils;

import java.util.ArrayList;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.video.objcts.MediaWrapper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class sak_vid_details extends BaseFragment {

    public final int savedPosition = -1;

    /**
     * Holds the load that is running or that ran last; each loadFolder call replaces it with a new
     * task instead of reusing it.
     */
    public LoadVideosTask loadTask;
    /**
     * Read from the fragment arguments in onCreateView. A value of 1 opens the video cutter on
     * tap, 2 opens the video-to-MP3 screen, and any other value does nothing.
     */
    public int mode;

    public RecyclerView recyclerView;
    public VideoListAdapter adapter;
    /**
     * Non-null while multi-select is open; while it is set, a row tap toggles that row's selection
     * instead of opening the video.
     */
    public ActionMode actionMode;

    public ProgressBar progressBar;
    public String folderPath;


    /**
     * An older task that has not reached state 3 is only flagged cancelled, not stopped. It may
     * still finish its background work, but its cancelled checks drop its progress and its result.
     */
    public final void loadFolder(String path) {
        if (!(loadTask == null || loadTask.state == 3)) {
            loadTask.cancelled = true;
        }
        loadTask = new LoadVideosTask();
        loadTask.execute(new String[]{path});
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The retained instance keeps adapter, the task and dataLoaded across configuration
        // changes, which lets onViewCreated skip reloading.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Created once here. Because the instance is retained, the adapter and its selection
        // outlive each recreated view.
        adapter = new VideoListAdapter(getContext());
        adapter.hideRename = true;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.video_list, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_album, viewGroup, false);
        recyclerView = root.findViewById(R.id.recyclerview);
        progressBar = root.findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ItemClickSupport.getOrAttach(recyclerView).itemClickListener = new ItemClickSupport.ItemClickListener() {
            @Override
            public final void onItemClick(int position) {
                String path;
                if (adapter == null) return;
                // In multi-select, a tap flips the row's entry in the adapter's SparseBooleanArray
                // and redraws only that row.
                if (actionMode != null) {
                    SparseBooleanArray selection = adapter.selectedItems;
                    if (selection.get(position, false)) {
                        selection.delete(position);
                    } else {
                        selection.put(position, true);
                    }
                    adapter.notifyItemChanged(position);
                    return;
                }

                // For example, with mode 2 a tap on row 3 passes the filePath of mediaList entry 3
                // to MediaUtils.openVideoToMp3.
                switch (mode) {
                    case 1:
                        path = adapter.mediaList.get(position).filePath;
                        MediaUtils.openVideoCutter(getContext(), path);
                        break;
                    case 2:
                        path = adapter.mediaList.get(position).filePath;
                        MediaUtils.openVideoToMp3(getContext(), path);
                        break;
                }
            }
        };
        // A long press starts multi-select with the pressed row chosen.
        ItemClickSupport.getOrAttach(recyclerView).itemLongClickListener = position -> {
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
            }
            // Reuses the tap handler. Because actionMode is set now, the handler toggles the
            // pressed row instead of opening it.
            ItemClickSupport.getOrAttach(recyclerView).itemClickListener.onItemClick(position);
            return true;
        };
        recyclerView.setAdapter(adapter);
        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle that holds these keys.
        folderPath = getArguments().getString("folpath");
        mode = getArguments().getInt(AppDirectories.KEY_MODE);

        // The root view has to hold focus for the key listener below to receive back presses.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnKeyListener(new View.OnKeyListener() {
            public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Consumes only a back key-down while action mode is open. Otherwise back reaches
                // the activity.
                return keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN && actionMode != null;
            }
        });
        return root;
    }

    public void onDestroy() {
        // Repeats the cleanup from onDestroyView, because a retained fragment can lose its view
        // many times before the fragment itself is destroyed.
        if (!(loadTask == null || loadTask.state == 3)) {
            loadTask.cancelled = true;
            loadTask = null;
        }
        if (adapter != null) {
            VideoListAdapter.cancelThumbnailTasks();
        }
        super.onDestroy();
    }

    public void onDestroyView() {
        // Example: a rotation during a load cancels the task here before dataLoaded is set, so
        // onViewCreated on the new view starts a fresh load.
        if (!(loadTask == null || loadTask.state == 3)) {
            loadTask.cancelled = true;
            loadTask = null;
        }
        if (adapter != null) {
            VideoListAdapter.cancelThumbnailTasks();
        }
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null) {
            // An event that arrives during a load is dropped, not queued, so no second task
            // overlaps the running one.
            if (!ActivityUtils.isTaskFinished(loadTask)) {
                return;
            }
            if (event.equals("filedel") || event.equals("fileren")) {
                loadFolder(folderPath);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_date:
                // Each sort item saves its own code with the second argument 5, the same value the
                // task passes to listMediaFilesForApp, and then reloads the folder.
                IoUtils.saveSortOrder(getActivity(), 108, 5);
                loadFolder(folderPath);
                return true;
            case R.id.action_location:
                IoUtils.saveSortOrder(getActivity(), 112, 5);
                loadFolder(folderPath);
                return true;
            case R.id.action_name:
                IoUtils.saveSortOrder(getActivity(), 106, 5);
                loadFolder(folderPath);
                return true;
            case R.id.action_size:
                IoUtils.saveSortOrder(getActivity(), 110, 5);
                loadFolder(folderPath);
                return true;
            // Returning false for an unhandled id lets other menu handlers process it.
            default:
                return false;
        }
    }

    public void onResume() {
        super.onResume();
        if (adapter != null && savedPosition >= 0) {
            adapter.notifyItemChanged(savedPosition);
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        // Only the open/closed flag is saved. The selection itself stays in the retained
        // adapter.
        bundle.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(bundle);
    }

    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Only a completed load that was not cancelled sets dataLoaded, so a retained instance
        // that already holds data skips the query.
        if (!dataLoaded) {
            loadFolder(folderPath);
        }
        // The rebuilt action mode shows the selection that is still held in the retained adapter.
        if (bundle != null && bundle.getBoolean("actnmd", false)) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
            ActivityUtils.prepareActionMode(getActivity());
        }
    }

    public void onViewStateRestored(@Nullable Bundle bundle) {
        super.onViewStateRestored(bundle);
    }


    public final ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // The selection is read before the mode is finished, because onDestroyActionMode
            // clears it.
            ArrayList<MediaWrapper> selectedItems = adapter.getSelectedItems();
            MediaUtils.handleMenuAction(getContext(), selectedItems, menuItem.getItemId(), new ActionFinishCallback(actionMode));
            // The mode is closed here at once, whenever the MediaUtils action completes.
            if (actionMode != null) {
                actionMode.finish();
            }
            return true;
        }

        @Override
        public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.action_mod_v_list, menu);
            return true;
        }

        @Override
        public final void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the field here lets row taps open videos again.
            sak_vid_details.this.actionMode = null;
            if (adapter != null) {
                SparseBooleanArray selection = adapter.selectedItems;
                if (selection != null) {
                    // Each selected row is redrawn before the clear, so its highlight goes away;
                    // clearing first would leave no keys to redraw.
                    for (int i = 0; i < selection.size(); i++) {
                        adapter.notifyItemChanged(selection.keyAt(i));
                    }
                }
                selection.clear();
            }
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }
    };

    public final class LoadVideosTask extends BackgroundTask {
        /**
         * Set to false by doInBackground when the quick list already on screen should stay.
         * onPreExecute resets it, and so does each onPostExecute that is not cancelled.
         */
        public boolean shouldUpdate = true;

        // Publishes the quick folder query first; the full listing is only returned when it differs.
        @Override
        public final Object doInBackground(Object[] params) {
            String[] folders = (String[]) params;
            int quickCount = 0;
            ArrayList<MediaWrapper> videos = null;
            try {
                ArrayList<MediaWrapper> quickList = MediaUtils.queryVideosInFolders(this, getContext(), new String[]{folders[0]});
                if (quickList != null) {
                    // quickCount stays 0 if the quick query failed or was null.
                    quickCount = quickList.size();
                    TaskExecutor.instance.mainHandler.post(new TaskRunnable(this, new ArrayList[]{quickList}, 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A task cancelled during the quick query skips the full listing and returns null, and
            // onPostExecute then does nothing.
            if (!cancelled) {
                try {
                    videos = MediaUtils.listMediaFilesForApp(this, getContext(), new String[]{folders[0]}, 5);
                    // Example: a quick list of 12 and a full list of 14 returns the full list.
                    // With 12 and 12 the method returns null and sets shouldUpdate to false, so
                    // the quick list stays.
                    if (videos == null || quickCount != videos.size()) {
                        return videos;
                    }
                    shouldUpdate = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed full listing keeps the quick list already shown.
                    shouldUpdate = false;
                }
            }
            return null;
        }

        @Override
        public final void onPostExecute(Object result) {
            // A cancelled task leaves the views and dataLoaded alone, so the task that replaced it
            // controls them.
            if (!cancelled) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (shouldUpdate) {
                    try {
                        if (recyclerView != null && adapter != null) {
                            adapter.setMediaList((ArrayList<MediaWrapper>) result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                shouldUpdate = true;
                // Marks the folder as loaded so a recreated view does not query it again.
                dataLoaded = true;
            }
        }

        @Override
        public final void onPreExecute() {
            shouldUpdate = true;
            // progressBar has no null check here, so loadFolder must run after onCreateView.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onProgressUpdate(Object[] values) {
            ArrayList[] lists = (ArrayList[]) values;
            // Hides the spinner as soon as the quick list arrives, before the full listing
            // finishes.
            if (!cancelled) {
                try {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    ArrayList<MediaWrapper> quickList = lists[0];
                    try {
                        if (recyclerView != null && adapter != null) {
                            adapter.setMediaList(quickList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
