/*
 * Lists the media found under the path from its arguments. A tap plays from the tapped row; a long
 * press starts selection of several rows so a menu action can be applied to them. The adapter's
 * selectedItems, keyed by row position, holds the selection, and a non-null actionMode marks
 * selection mode: the tap handler checks it to choose between toggling and playback, and
 * onDestroyActionMode clears both. Loads run in LoadMediaTask, which replaces the adapter's media
 * list, and are restarted by swipe-to-refresh and by "filedel" or "fileren" events. The instance
 * is retained, and whether selection mode was open is saved so onViewCreated can reopen it.
 */
package app.audiolist;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.video.objcts.MediaWrapper;

import app.async.BackgroundTask;
import app.ui.ItemClickSupport;
import app.video.ui.VideoListAdapter;
import app.videoutil.MediaUtils;
import app.util.ActivityUtils;
import base.BaseFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioSelectionFragment extends BaseFragment {

    public LoadMediaTask loadTask;
    public ActionMode actionMode;
    public VideoListAdapter adapter;
    /**
     * Index of the last row tapped for playback. It stays -1 until a tap, and onResume redraws
     * that row only while it is 0 or more.
     */
    public int selectedPosition = -1;
    public String path;
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public final ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // The selection is read before the mode is finished, because finishing it runs
            // onDestroyActionMode, which empties selectedItems.
            ArrayList<MediaWrapper> selectedItems = adapter.getSelectedItems();
            Context context = getContext();
            // The closer holds this mode so MediaUtils can finish it when its action completes.
            ActionModeCloser closer = new ActionModeCloser(actionMode);
            int itemId = menuItem.getItemId();
            MediaUtils.handleMenuAction(context, selectedItems, itemId, closer);
            // Finishing here runs onDestroyActionMode, which leaves selection mode and clears the
            // selected rows.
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
            // Clearing the field sends later taps back to playback.
            AudioSelectionFragment.this.actionMode = null;
            if (adapter != null) {
                SparseBooleanArray selectedItems = adapter.selectedItems;
                if (selectedItems != null) {
                    // Each selected position is flagged changed before the array is cleared below.
                    // The rows rebind on the next layout pass, when the array is already empty, so
                    // they draw unselected. Clearing first would leave no keys to notify.
                    for (int i = 0; i < selectedItems.size(); i++) {
                        adapter.notifyItemChanged(selectedItems.keyAt(i));
                    }
                }
                selectedItems.clear();
            }
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }
    };

    // Cancels a running load and starts a new one for the given path.
    public final void startLoading(String folder) {
        if (this.loadTask != null && this.loadTask.state != 3) {
            this.loadTask.cancelled = true;
        }
        this.loadTask = new LoadMediaTask();
        // The folder travels as the task's first parameter, which doInBackground reads as
        // folders[0].
        this.loadTask.execute(new String[]{folder});
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A retained instance skips onCreate on recreation, so the adapter, the current task and
        // dataLoaded carry over to the new view.
        this.setRetainInstance(true);
        this.adapter = new VideoListAdapter(getContext());
        path = getArguments().getString(ActivityUtils.ARG_PATH);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_swipe_recycler, viewGroup, false);
        this.recyclerView = root.findViewById(R.id.rv);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        ItemClickSupport.getOrAttach(this.recyclerView).itemClickListener = new ItemClickSupport.ItemClickListener() {

            @Override
            public final void onItemClick(int position) {
                if (adapter != null) {
                    // While selecting, a click toggles the item; otherwise it starts playback.
                    if (actionMode != null) {
                        SparseBooleanArray selectedItems = adapter.selectedItems;
                        // Unselecting deletes the key rather than storing false, so the array
                        // holds only chosen positions.
                        if (selectedItems.get(position, false)) {
                            selectedItems.delete(position);
                        } else {
                            selectedItems.put(position, true);
                        }
                        adapter.notifyItemChanged(position);
                        return;
                    }

                    selectedPosition = position;
                    // Playback gets every row's path and starts at the tapped index; tapping the
                    // third of five rows passes position 2.
                    MediaUtils.playPlaylist(getContext(), MediaUtils.extractPaths(adapter.mediaList), position);
                }
            }
        };
        // A long press starts multi-select with the pressed row chosen.
        ItemClickSupport.getOrAttach(this.recyclerView).itemLongClickListener = position -> {
            // A mode is started only if none is open, so a long press during selection just
            // toggles the row.
            if (this.actionMode == null) {
                this.actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this.actionCallback);
            }
            // The press is routed through the tap handler. Because actionMode is now set, it
            // toggles the pressed row, so a long press on a row that is already selected unselects
            // it.
            ItemClickSupport.getOrAttach(this.recyclerView).itemClickListener.onItemClick(position);
            return true;
        };
        this.refreshLayout = root.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public final void onRefresh() {
                startLoading(path);
            }
        });
        this.recyclerView.setAdapter(this.adapter);
        // The root must be focusable and focused to receive the key events handled below.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnKeyListener(new View.OnKeyListener() {
            // Consumes the back key press while the action mode is active.
            @Override
            public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the press is consumed; the matching up event is not.
                return keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN && actionMode != null;
            }
        });
        return root;
    }

    @Override
    public final void onDestroy() {
        // With the instance retained, onDestroy runs only when the fragment is going away for
        // good, while onDestroyView runs at each view teardown. Both cancel the load and the
        // thumbnail tasks.
        if (this.loadTask != null && this.loadTask.state != 3) {
            this.loadTask.cancelled = true;
            this.loadTask = null;
        }
        if (this.adapter != null) {
            VideoListAdapter.cancelThumbnailTasks();
        }
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        if (this.loadTask != null && this.loadTask.state != 3) {
            this.loadTask.cancelled = true;
            this.loadTask = null;
        }
        if (this.adapter != null) {
            VideoListAdapter.cancelThumbnailTasks();
        }
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null) {
            // Events are ignored unless ActivityUtils.isTaskFinished reports the current load as done.
            if (!ActivityUtils.isTaskFinished(this.loadTask)) {
                return;
            }
            if (event.equals("filedel") || event.equals("fileren")) {
                startLoading(path);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rebinds the row last opened for playback when the fragment returns to the foreground.
        if (this.adapter != null && this.selectedPosition >= 0) {
            this.adapter.notifyItemChanged(this.selectedPosition);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Only whether selection mode was open is saved, under "actnmd"; onViewCreated reads it
        // back to start a new mode.
        bundle.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (!this.dataLoaded) {
            startLoading(path);
        }
        if (bundle != null && bundle.getBoolean("actnmd", false)) {
            this.actionMode = ((AppCompatActivity) this.getActivity()).startSupportActionMode(this.actionCallback);
            ActivityUtils.prepareActionMode(this.getActivity());
        }
    }

    @Override
    public final void onViewStateRestored(@Nullable Bundle bundle) {
        super.onViewStateRestored(bundle);
    }

    public final class LoadMediaTask extends BackgroundTask {

        @Override
        public final Object doInBackground(Object[] params) {
            // params is the String[] built in startLoading, with the folder at index 0.
            String[] folders = (String[]) params;
            if (!this.cancelled) {
                try {
                    // Only the first folder is listed, and the task itself is passed along with
                    // the context.
                    return MediaUtils.listMediaFilesSortedByName(this, AudioSelectionFragment.this.getContext(), new String[]{folders[0]});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public final void onPostExecute(Object result) {
            if (!this.cancelled) {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                try {
                    // The list is applied only while a view and adapter exist. A failure here is
                    // printed, and dataLoaded is still set, so onViewCreated will not start
                    // another load.
                    if (recyclerView != null && adapter != null) {
                        adapter.setMediaList((ArrayList<MediaWrapper>) result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dataLoaded = true;
            }
        }
    }
}
