package valvidor.videotomp3converter.audioconverter.video.sakalam;

import android.content.Context;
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

/**
 * Lists the videos of one folder. A tap opens a tool chosen by mode, or toggles selection while
 * the action mode is open.
 */
public class sak_vid_details extends BaseFragment {

    public final int savedPosition = -1;

    public LoadVideosTask vedloadertask;
    public int mode;

    public RecyclerView recyclerView;
    public VideoListAdapter vmAdapter;
    public ActionMode actionMode;

    public ProgressBar progressBar;
    public String folderPath;


    public final void loadFolder(String path) {
        // Only one loader is tracked. An older one not yet in state 3 is flagged cancelled, so its
        // late results are dropped by the cancelled checks.
        if (!(vedloadertask == null || vedloadertask.state == 3)) {
            vedloadertask.cancelled = true;
        }
        vedloadertask = new LoadVideosTask();
        vedloadertask.execute(new String[]{path});
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The retained instance keeps vmAdapter, the task and dataLoaded across configuration
        // changes, which lets onViewCreated skip reloading.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        vmAdapter = new VideoListAdapter(getContext());
        vmAdapter.hideRename = true;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.video_list, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_album, viewGroup, false);
        recyclerView = (RecyclerView) inflate.findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) inflate.findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ItemClickSupport.getOrAttach(recyclerView).itemClickListener = new ItemClickSupport.ItemClickListener() {
            @Override
            public final void onItemClick(int i) {
                String str;
                if (vmAdapter == null) return;
                // In action mode taps only toggle selection. delete() rather than put(false) keeps
                // selectedItems holding just the selected positions, which onDestroyActionMode
                // walks.
                if (actionMode != null) {
                    SparseBooleanArray sparseBooleanArray = vmAdapter.selectedItems;
                    if (sparseBooleanArray.get(i, false)) {
                        sparseBooleanArray.delete(i);
                    } else {
                        sparseBooleanArray.put(i, true);
                    }
                    vmAdapter.notifyItemChanged(i);
                    return;
                }

                // Mode 1 opens the cutter and mode 2 the MP3 converter. Any other mode makes taps
                // do nothing.
                switch (mode) {
                    case 1:
                        str = vmAdapter.mediaList.get(i).filePath;
                        MediaUtils.openVideoCutter(getContext(), str);
                        break;
                    case 2:
                        str = vmAdapter.mediaList.get(i).filePath;
                        MediaUtils.openVideoToMp3(getContext(), str);
                        break;
                }
            }
        };
        // A long press starts multi-select with the pressed row chosen.
        ItemClickSupport.getOrAttach(recyclerView).itemLongClickListener = i -> {
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
            }
            ItemClickSupport.getOrAttach(recyclerView).itemClickListener.onItemClick(i);
            return true;
        };
        recyclerView.setAdapter(vmAdapter);
        // Arguments must be present, or this throws.
        folderPath = getArguments().getString("folpath");
        mode = getArguments().getInt(AppDirectories.KEY_MODE);

        // The view needs focus for its key listener to receive the back key.
        inflate.setFocusableInTouchMode(true);
        inflate.requestFocus();
        inflate.setOnKeyListener(new View.OnKeyListener() {
            public final boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Consumes only a back key-down (KEYCODE_BACK, ACTION_DOWN) while action mode is
                // open. Otherwise back reaches the activity.
                return i == 4 && keyEvent.getAction() == 0 && actionMode != null;
            }
        });
        return inflate;
    }

    public void onDestroy() {
        if (!(vedloadertask == null || vedloadertask.state == 3)) {
            vedloadertask.cancelled = true;
            vedloadertask = null;
        }
        if (vmAdapter != null) {
            VideoListAdapter.cancelThumbnailTasks();
        }
        super.onDestroy();
    }

    public void onDestroyView() {
        // On a retained fragment this runs on rotation without onDestroy. A cancelled load leaves
        // dataLoaded false, so the new view reloads.
        if (!(vedloadertask == null || vedloadertask.state == 3)) {
            vedloadertask.cancelled = true;
            vedloadertask = null;
        }
        if (vmAdapter != null) {
            VideoListAdapter.cancelThumbnailTasks();
        }
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String str) {
        if (str != null) {
            // Events are dropped, not queued, while isTaskFinished returns false.
            if (!ActivityUtils.isTaskFinished(vedloadertask)) {
                return;
            }
            // Only these two events reload the folder. Other String events are ignored.
            if (str.equals("filedel") || str.equals("fileren")) {
                loadFolder(folderPath);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_date:
                // The sort choice is saved before reloading so the new listing uses it. The same 5
                // is passed to listMediaFilesForApp.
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
            default:
                return false;
        }
    }

    public void onResume() {
        super.onResume();
        RecyclerView.Adapter adapter = vmAdapter;
        if (adapter != null) {
            int i = savedPosition;
            if (i >= 0) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        // Only the open/closed flag is saved. The selection itself stays in the retained
        // vmAdapter.
        bundle.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(bundle);
    }

    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // dataLoaded is set only by a finished, uncancelled LoadVideosTask.
        if (!dataLoaded) {
            loadFolder(folderPath);
        }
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
            // The selection must be read before finish(), because onDestroyActionMode clears
            // selectedItems.
            ArrayList<MediaWrapper> selectedItems = vmAdapter.getSelectedItems();
            Context c = getContext();
            ActionFinishCallback afcb = new ActionFinishCallback(actionMode);
            MediaUtils.handleMenuAction(c, selectedItems, menuItem.getItemId(), afcb);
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
            // Cleared first so later taps open videos again.
            sak_vid_details.this.actionMode = null;
            if (vmAdapter != null) {
                SparseBooleanArray sparseBooleanArray = vmAdapter.selectedItems;
                if (sparseBooleanArray != null) {
                    // Each selected row is redrawn before the clear below, since the positions are
                    // lost afterwards.
                    for (int i = 0; i < sparseBooleanArray.size(); i++) {
                        vmAdapter.notifyItemChanged(sparseBooleanArray.keyAt(i));
                    }
                }
                sparseBooleanArray.clear();
            }
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // False: the menu is not changed after creation.
            return false;
        }
    };

    /**
     * Two-phase loader that shows a quick folder query, then a full listing.
     */
    public final class LoadVideosTask extends BackgroundTask {
        public boolean shouldUpdate = true;

        // Publishes the quick folder query first; the full listing is only returned when it differs.
        @Override
        public final Object doInBackground(Object[] objArr) {
            String[] strArr = (String[]) objArr;
            int i = 0;
            ArrayList arrayList = null;
            try {
                ArrayList queryVideosInFolders = MediaUtils.queryVideosInFolders(this, getContext(), new String[]{strArr[0]});
                if (queryVideosInFolders != null) {
                    // i keeps the quick count and stays 0 if the quick query failed or was null.
                    i = queryVideosInFolders.size();
                    // Posted straight to the main thread so the quick list shows before the full
                    // listing starts.
                    TaskExecutor.instance.mainHandler.post(new TaskRunnable(this, new ArrayList[]{queryVideosInFolders}, 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A task cancelled during the quick phase skips the slower listing.
            if (!cancelled) {
                try {
                    arrayList = MediaUtils.listMediaFilesForApp(this, getContext(), new String[]{strArr[0]}, 5);
                    // Only sizes are compared: quick 12 and full 12 keeps the quick list, full 14
                    // replaces it. A null full listing is returned as well.
                    if (arrayList == null || i != arrayList.size()) {
                        return arrayList;
                    }
                    // Tells onPostExecute to keep the list already shown.
                    shouldUpdate = false;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    // A failed full listing keeps the quick list already shown.
                    shouldUpdate = false;
                }
            }
            return null;
        }

        @Override
        public final void onPostExecute(Object obj) {
            ArrayList arrayList = (ArrayList) obj;
            if (!cancelled) {
                if (progressBar != null) {
                    // 8 is View.GONE.
                    progressBar.setVisibility(8);
                }
                if (shouldUpdate) {
                    try {
                        if (recyclerView != null && vmAdapter != null) {
                            vmAdapter.setMediaList(arrayList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                shouldUpdate = true;
                // Reset for the next run, as onPreExecute also does.
                dataLoaded = true;
            }
        }

        @Override
        public final void onPreExecute() {
            shouldUpdate = true;
            // progressBar has no null check here, so loadFolder must run after onCreateView. 0 is
            // View.VISIBLE.
            progressBar.setVisibility(0);
        }

        @Override
        public final void onProgressUpdate(Object[] objArr) {
            ArrayList[] arrayListArr = (ArrayList[]) objArr;
            // Results of a cancelled task never reach the adapter.
            if (!cancelled) {
                try {
                    if (progressBar != null) {
                        progressBar.setVisibility(8);
                    }
                    ArrayList arrayList = arrayListArr[0];
                    try {
                        if (recyclerView != null && vmAdapter != null) {
                            vmAdapter.setMediaList(arrayList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
