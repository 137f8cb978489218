/*
 * Shows, in a bottom sheet, the files listed under the path from its arguments, with a close
 * button and rows that play on tap. It registers itself with the default EventBus while attached
 * and reloads on "filedel" or "fileren" events. A LoadSheetTask lists the folder off the main
 * thread, and each new task flags the older unfinished one cancelled so only the newest result is
 * applied. The sheet's own loaded flag stops onViewCreated from listing again once a result has
 * been applied. There is no swipe refresh, so a load starts only on these events or on a view
 * created before any load has been applied.
 */
package app.audiolist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import valvidor.videotomp3converter.audioconverter.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.actions.MediaUtils;
import app.async.BackgroundTask;
import app.storage.FileUtils;
import app.ui.ItemClickSupport;
import app.util.ActivityUtils;

public class VidcutResultSheet extends BottomSheetDialogFragment {

    public LoadSheetTask loadTask;
    public AudioListAdapter adapter;
    public RecyclerView recyclerView;
    public String path;
    public boolean loaded;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Registration here pairs with unregistration in onDetach. EventBus rejects registering a
        // subscriber that is already registered, so each attach must be matched by a detach.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        this.adapter = new AudioListAdapter(getContext());
        this.path = getArguments().getString(ActivityUtils.ARG_PATH);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragmnt_vidcut_result, viewGroup, false);
        root.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    // Any exception from dismissing is printed instead of propagating out of the
                    // click handler.
                    VidcutResultSheet.this.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.recyclerView = root.findViewById(R.id.recycler_view_ordr);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setAdapter(this.adapter);
        ItemClickSupport.getOrAttach(this.recyclerView).itemClickListener = new ItemClickSupport.ItemClickListener() {
            @Override
            public final void onItemClick(int position) {
                if (adapter != null) {
                    // Rows exist only once files is assigned, so the list is set when a tap
                    // arrives.
                    MediaUtils.playFile(getActivity(), adapter.files.get(position));
                }
            }
        };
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

    @Override
    public final void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null && (event.equals("filedel") || event.equals("fileren"))) {
            // An unfinished task is flagged so its result is dropped, then replaced by a fresh
            // one.
            if (this.loadTask != null && this.loadTask.state != 3) {
                this.loadTask.cancelled = true;
            }
            this.loadTask = new LoadSheetTask();
            this.loadTask.execute(null);
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // loaded is set only when a result has been applied, so a view rebuilt later keeps the
        // current list.
        if (!this.loaded) {
            if (this.loadTask != null && this.loadTask.state != 3) {
                this.loadTask.cancelled = true;
            }
            this.loadTask = new LoadSheetTask();
            this.loadTask.execute(null);
        }
    }

    public final class LoadSheetTask extends BackgroundTask {
        public LoadSheetTask() {
        }

        @Override
        public final Object doInBackground(Object[] params) {
            if (!this.cancelled) {
                try {
                    return FileUtils.listFilesByDate(VidcutResultSheet.this.path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public final void onPostExecute(Object result) {
            if (!this.cancelled) {
                // No spinner is touched here. A null result from a failed listing shows as an
                // empty list.
                adapter.files = (ArrayList<String>) result;
                adapter.notifyDataSetChanged();
                loaded = true;
            }
        }
    }
}
