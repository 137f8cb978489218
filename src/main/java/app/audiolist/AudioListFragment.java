/*
 * Shows the files listed under the path passed in its arguments and keeps that list current.
 * onCreate builds the adapter and reads the path. onCreateView wires row taps to playback and
 * swipe-to-refresh to a reload, and onViewCreated starts the first load unless one already
 * succeeded. Each load runs FileUtils.listFilesByDate off the main thread in a LoadAudioTask,
 * whose result replaces the adapter's list, and "filedel" and "fileren" events start the same
 * reload. Starting a task flags the previous unfinished one cancelled, so only the newest result
 * is applied.
 */
package app.audiolist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import valvidor.videotomp3converter.audioconverter.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.actions.MediaUtils;
import app.async.BackgroundTask;
import app.storage.FileUtils;
import app.ui.ItemClickSupport;
import app.util.ActivityUtils;
import base.BaseFragment;

public class AudioListFragment extends BaseFragment {

    public static final int DEFAULT_INDEX = 0;
    public LoadAudioTask loadTask;
    public String path;
    public AudioListAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;

    // Cancels a running load and starts a new one.
    public final void startLoading() {
        // The previous task is only flagged, not stopped. It may still finish its listing, but
        // both of its steps check the flag, so nothing it returns reaches the adapter.
        if (this.loadTask != null && this.loadTask.state != 3) {
            this.loadTask.cancelled = true;
        }
        this.loadTask = new LoadAudioTask();
        this.loadTask.execute(null);
    }

    @Override
    public final void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        this.adapter = new AudioListAdapter(getContext());
        // Needs an arguments bundle; a missing key leaves path null.
        this.path = getArguments().getString(ActivityUtils.ARG_PATH);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_swipe_recycler, viewGroup, false);
        this.recyclerView = root.findViewById(R.id.rv);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setAdapter(this.adapter);
        ItemClickSupport.getOrAttach(this.recyclerView).itemClickListener = new ItemClickSupport.ItemClickListener() {
            @Override
            public final void onItemClick(int position) {
                // Rows exist only after a load has assigned files, so the list is set by the time
                // a tap arrives.
                if (adapter != null) {
                    MediaUtils.playFile(getActivity(), adapter.files.get(position));
                }
            }
        };
        this.refreshLayout = root.findViewById(R.id.swiperefresh);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                startLoading();
            }
        });
        return root;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.loadTask != null && this.loadTask.state != 3) {
            this.loadTask.cancelled = true;
            this.loadTask = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null && (event.equals("filedel") || event.equals("fileren"))) {
            startLoading();
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // dataLoaded is set only by a load that reached onPostExecute uncancelled, so a view
        // rebuilt afterwards keeps the adapter's list instead of listing again.
        if (!this.dataLoaded) {
            startLoading();
        }
    }

    public final class LoadAudioTask extends BackgroundTask {
        public LoadAudioTask() {
        }

        @Override
        public final Object doInBackground(Object[] params) {
            // The flag is checked once, before listing. A cancel that arrives mid-listing is
            // caught in onPostExecute instead.
            if (!this.cancelled) {
                try {
                    return FileUtils.listFilesByDate(AudioListFragment.this.path);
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
                // A failed listing yields null here, which getItemCount reports as an empty list.
                adapter.files = (ArrayList<String>) result;
                adapter.notifyDataSetChanged();
                dataLoaded = true;
            }
        }
    }
}
