/*
 * Shows the device's video folders as a list. It first uses a JSON copy cached in private
 * preferences, then runs a background scan that refreshes the list and caches it again.
 * LoadFoldersTask does the scan and sends results to showFolders, either directly in onPostExecute
 * or, for the first media-store pass, through a posted FolderListUpdater. A tap opens a folder's
 * detail screen, and a long press starts an action mode whose menu acts on the media files in the
 * selected folders. The fragment is retained, so its adapter, flags and running task outlive a
 * rebuilt view.
 */
package valvidor.videotomp3converter.audioconverter.video.sakalam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;

import app.video.ui.VideoFolderAdapter;

import app.async.BackgroundTask;

import base.BaseFragment;

import app.util.ActivityUtils;

import app.storage.AppDirectories;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import app.model.FolderEntry;
import app.model.FolderInfo;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.activity.MainActivity;
import valvidor.videotomp3converter.audioconverter.video.activity.VideoSrchActivity;
import valvidor.videotomp3converter.audioconverter.video.objcts.MediaWrapper;

import org.greenrobot.eventbus.ThreadMode;

import app.ui.ItemClickSupport;

import app.videoutil.IoUtils;
import app.videoutil.MediaUtils;

public class sak_all_folder1 extends BaseFragment {
    public VideoFolderAdapter adapter;
    public ActionMode actionMode;
    public LoadFoldersTask loadTask;
    public SharedPreferences prefs;
    public ProgressBar progressBar;
    public TextView warningText;
    /**
     * Key in the "localpref" preferences under which saveList stores the folder list as JSON and
     * from which onCreate reads it back.
     */
    public final String prefKey = "saveKeyV2";
    /**
     * Read from the fragment arguments in onCreateView and passed unchanged to the folder detail
     * screen.
     */
    public int viewMode = 1;

    /**
     * Lets onPreExecute show the spinner. It is cleared the first time the spinner is shown, and
     * in onCreate when a cached list exists, so cached data is not covered.
     */
    public boolean showLoading = true;
    /**
     * False only when onCreate found no cached list. In that state the next scan first publishes
     * the media-store bucket list, then sets this back to true.
     */
    public boolean needsRefresh = true;
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // paths of the selected folders
            String[] seleFolPaths = null;
            // The path list is built only when both adapter fields exist. Otherwise the paths stay
            // null and are still passed on.
            if (adapter.folders != null && adapter.selection != null) {
                SparseBooleanArray selection = adapter.selection;
                try {
                    // Each selection key is an adapter position. For example, with rows 0 and 3
                    // selected the array holds folders.get(0) and folders.get(3) paths. An
                    // exception partway through leaves the later entries null.
                    seleFolPaths = new String[selection.size()];
                    for (int i = 0; i < selection.size(); i++) {
                        seleFolPaths[i] = adapter.folders.get(selection.keyAt(i)).folder.getPath();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ArrayList<MediaWrapper> mediaFiles = MediaUtils.listMediaFilesForApp(null, sak_all_folder1.this.getContext(), seleFolPaths, 4);
            // Runs the tapped menu action on the gathered media files. The action mode closes only
            // when MediaUtils reports that the action has finished.
            MediaUtils.handleMenuAction(sak_all_folder1.this.getContext(), mediaFiles, menuItem.getItemId(), new MediaUtils.Callback() {
                @Override
                public final void onFinished() {
                    sak_all_folder1.this.actionMode.finish();
                }
            });
            return true;
        }

        @Override
        public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.action_mod_v_folder, menu);
            return true;
        }

        @Override
        public final void onDestroyActionMode(ActionMode actionMode) {
            // With actionMode null, row taps open folders again instead of toggling the selection.
            sak_all_folder1.this.actionMode = null;
            if (adapter != null) {
                SparseBooleanArray selection = adapter.selection;
                if (selection != null) {
                    // Every selected row is marked for redraw before the selection is cleared,
                    // because keyAt needs the entries to still be present. The rebinds happen
                    // after the clear, so the rows come back unselected.
                    for (int i = 0; i < selection.size(); i++) {
                        adapter.notifyItemChanged(selection.keyAt(i));
                    }
                }
                selection.clear();
            }
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }
    };

    public final class LoadFoldersTask extends BackgroundTask {
        // the fragment this task belongs to
        public final sak_all_folder1 owner = sak_all_folder1.this;

        @Override
        public final void onPreExecute() {
            // The spinner is shown at most once while showLoading is set. The flag is then
            // cleared, so later reloads run without it.
            if (sak_all_folder1.this.progressBar != null && sak_all_folder1.this.showLoading) {
                sak_all_folder1.this.showLoading = false;
                sak_all_folder1.this.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final Object doInBackground(Object[] params) {
            ArrayList<FolderEntry> foldersEntryList;
            try {
                // nothing cached yet: show the media store buckets first
                if (!sak_all_folder1.this.needsRefresh && sak_all_folder1.this.prefs.getBoolean("ldfrmedistrv2", true)) {
                    try {
                        ArrayList<FolderEntry> deviceFolders = MediaUtils.getVideoBuckets(sak_all_folder1.this.getContext(), this);
                        // A cancelled task leaves the cache alone, but the bucket list is still
                        // posted to the UI thread so it shows before the full scan below runs.
                        if (!this.cancelled) {
                            saveList(sak_all_folder1.this, deviceFolders);
                        }
                        sak_all_folder1.this.getActivity().runOnUiThread(new FolderListUpdater(this, deviceFolders));
                        // The pass is marked done in memory and, through a synchronous commit, in
                        // preferences, so later tasks skip it.
                        sak_all_folder1.this.needsRefresh = true;
                        SharedPreferences.Editor editor = sak_all_folder1.this.prefs.edit();
                        editor.putBoolean("ldfrmedistrv2", false);
                        editor.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The full scan runs every time. Its result is cached unless the task was
                // cancelled, and it is returned to onPostExecute.
                foldersEntryList = MediaUtils.findVideoFolders(sak_all_folder1.this.getContext(), this);
                if (!this.cancelled) {
                    saveList(sak_all_folder1.this, foldersEntryList);
                }
            } catch (Exception e) {
                // On any failure the result is null, and showFolders then puts null into the
                // adapter as the folder list.
                foldersEntryList = null;
                e.printStackTrace();
            }
            return foldersEntryList;
        }

        @Override
        public final void onPostExecute(Object result) {
            // The spinner is hidden even for a cancelled task, but only a task that was not
            // cancelled replaces the shown list.
            if (sak_all_folder1.this.progressBar != null) {
                sak_all_folder1.this.progressBar.setVisibility(View.GONE);
            }
            if (!this.cancelled) {
                sak_all_folder1.this.showFolders((ArrayList<FolderEntry>) result);
            }
        }
    }

    /**
     * Stores the list as JSON with apply, so the write finishes asynchronously. A null list is
     * written as the JSON literal null, which onCreate sees as a cached entry and parses back to a
     * null list. Any other list is serialized using its runtime class. Writer IOExceptions are
     * rethrown unchecked as JsonIOException.
     */
    public static void saveList(sak_all_folder1 fragment, ArrayList list) {
        SharedPreferences.Editor edit = fragment.prefs.edit();
        Gson gson = new Gson();
        String json;
        if (list == null) {
            StringWriter stringWriter = new StringWriter();
            try {
                gson.toJson(JsonNull.INSTANCE, gson.newJsonWriter(stringWriter));
                json = stringWriter.toString();
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
        } else {
            Class type = list.getClass();
            StringWriter stringWriter = new StringWriter();
            try {
                gson.toJson(list, type, gson.newJsonWriter(stringWriter));
                json = stringWriter.toString();
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
        }
        edit.putString(fragment.prefKey, json);
        edit.apply();
    }

    /**
     * Runs on the UI thread. It swaps the adapter's list and redraws it, shows the warning text
     * only for a list of size 0, and marks data as loaded. A null list leaves the warning
     * unchanged. Nothing happens while the adapter is null. An exception, such as a null
     * warningText with a non-null list, is printed and leaves dataLoaded unset.
     */
    public final void showFolders(ArrayList<FolderEntry> folders) {
        if (this.adapter != null) {
            try {
                if (this.progressBar != null) {
                    this.progressBar.setVisibility(View.GONE);
                }
                this.adapter.folders = folders;
                this.adapter.notifyDataSetChanged();
                if (folders != null) {
                    this.warningText.setVisibility(folders.size() < 1 ? View.VISIBLE : View.GONE);
                }
                dataLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any task whose state is not 3 is flagged cancelled so its results are ignored, and a fresh
     * task starts. The old task keeps running until it next checks the flag.
     */
    public final void reloadFolders() {
        if (loadTask != null && loadTask.state != 3) {
            loadTask.cancelled = true;
        }
        loadTask = new LoadFoldersTask();
        loadTask.execute(null);
    }


    /**
     * setRetainInstance keeps this instance, with its adapter and task, across configuration
     * changes. The cached JSON sets the flags: a stored string hides the first spinner, a missing
     * one clears needsRefresh so the first scan includes the media-store pass, and a parse failure
     * turns the spinner back on. The adapter gets the cached list, or null, before any view
     * exists.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        this.prefs = getContext().getSharedPreferences("localpref", Context.MODE_PRIVATE);
        this.adapter = new VideoFolderAdapter(getContext());
        ArrayList<FolderEntry> cachedFolders = null;
        try {
            Gson gson = new Gson();
            String json = this.prefs.getString(this.prefKey, "");
            if (json != null && !json.equals("")) {
                this.showLoading = false;
            } else {
                this.needsRefresh = false;
            }
            cachedFolders = gson.fromJson(json, new MediaListTypeToken().getType());
        } catch (Exception e) {
            e.printStackTrace();
            this.showLoading = true;
        }

        this.adapter.folders = cachedFolders;
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.video_folder, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_album, viewGroup, false);
        RecyclerView recyclerView = root.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The fragment arguments must be present, because getArguments() is read without a null
        // check.
        this.viewMode = getArguments().getInt(AppDirectories.KEY_MODE);
        ItemClickSupport.getOrAttach(recyclerView).itemClickListener = new ItemClickSupport.ItemClickListener() {
            @Override
            public final void onItemClick(int position) {
                if (sak_all_folder1.this.adapter != null) {
                    // In action mode a tap toggles the row in the adapter's selection and redraws
                    // only that row. Outside action mode a tap opens the folder's detail screen,
                    // but only when the host is MainActivity.
                    if (sak_all_folder1.this.actionMode != null) {
                        SparseBooleanArray selection = sak_all_folder1.this.adapter.selection;
                        if (selection.get(position, false)) {
                            selection.delete(position);
                        } else {
                            selection.put(position, true);
                        }
                        sak_all_folder1.this.adapter.notifyItemChanged(position);
                    } else if (sak_all_folder1.this.getActivity() instanceof MainActivity) {
                        try {
                            FolderInfo folderInfo = sak_all_folder1.this.adapter.folders.get(position).folder;
                            if (folderInfo != null) {
                                MainActivity activity = (MainActivity) sak_all_folder1.this.getActivity();
                                String folderPath = folderInfo.getPath();
                                Bundle args = new Bundle();
                                args.putString("folpath", folderPath);
                                args.putInt(AppDirectories.KEY_MODE, sak_all_folder1.this.viewMode);
                                activity.navHostFragment.getNavController().navigate(R.id.sak_vid_details, args);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // A long press starts multi-select with the pressed row chosen.
        ItemClickSupport.getOrAttach(recyclerView).itemLongClickListener = position -> {
            if (this.actionMode == null) {
                this.actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }
            // actionMode is set before the click listener is called, so the call takes the
            // selection branch. A long press on a row that is already selected therefore deselects
            // it.
            ItemClickSupport.getOrAttach(recyclerView).itemClickListener.onItemClick(position);
            return true;
        };
        this.warningText = root.findViewById(R.id.txt_warn);
        this.progressBar = root.findViewById(R.id.progressBar);
        recyclerView.setAdapter(this.adapter);
        // The root takes focus. Its key listener returns false, so every key event goes on to
        // default handling.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                return false;
            }
        });
        return root;
    }

    @Override
    public final void onDestroy() {
        // Both teardown hooks cancel and drop an unfinished load, so its cancelled checks skip
        // caching and the final showFolders.
        if (this.loadTask != null && this.loadTask.state != 3) {
            this.loadTask.cancelled = true;
            this.loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        if (this.loadTask != null && this.loadTask.state != 3) {
            this.loadTask.cancelled = true;
            this.loadTask = null;
        }
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        // EventBus delivers this on the main thread. A delete or rename reloads the folders, but
        // only once the current load has finished; other events are ignored.
        if (event != null && ActivityUtils.isTaskFinished(this.loadTask)) {
            if (event.equals("filedel") || event.equals("fileren")) {
                reloadFolders();
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_count:
                // Each sort option saves its choice through IoUtils and reloads the list at once.
                IoUtils.saveSortOrder(getActivity(), 104, 4);
                reloadFolders();
                return true;
            case R.id.action_date:
                IoUtils.saveSortOrder(getActivity(), 102, 4);
                reloadFolders();
                return true;
            case R.id.action_name:
                IoUtils.saveSortOrder(getActivity(), 100, 4);
                reloadFolders();
                return true;
            case R.id.action_search:
                Intent intent = new Intent(getContext(), VideoSrchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onSaveInstanceState(@NonNull Bundle bundle) {
        // Records whether multi-select was active, so onViewCreated can restart it after
        // recreation.
        bundle.putBoolean("actnmd", this.actionMode != null);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The list is loaded only if none has been shown yet, so a retained fragment that has data
        // does not rescan when its view is rebuilt.
        if (!this.dataLoaded) {
            reloadFolders();
        }
        if (bundle != null && bundle.getBoolean("actnmd", false)) {
            this.actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this.actionModeCallback);
            ActivityUtils.prepareActionMode(getActivity());
        }
    }
}
