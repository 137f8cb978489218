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

/**
 * Bottom sheet listing the files under the path argument by date, reloading on "filedel" or
 * "fileren" events.
 */
public class VidcutResultSheet extends BottomSheetDialogFragment {

    public LoadSheetTask loadTask;
    public AudioListAdapter adapter;
    public RecyclerView recyclerView;
    public String path;
    public boolean loaded;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Registered in onAttach and unregistered in onDetach, so events also arrive while no view
        // exists.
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
        View inflate = layoutInflater.inflate(R.layout.fragmnt_vidcut_result, viewGroup, false);
        inflate.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    // Any exception from dismiss is only printed, and the sheet then stays open.
                    VidcutResultSheet.this.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        RecyclerView recyclerView2 = inflate.findViewById(R.id.recycler_view_ordr);
        this.recyclerView = recyclerView2;
        recyclerView2.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setAdapter(this.adapter);
        ItemClickSupport.getOrAttach(this.recyclerView).itemClickListener = new ItemClickSupport.ItemClickListener() {
            @Override
            public final void onItemClick(int i) {
                AudioListAdapter audioListAdapter = adapter;
                if (audioListAdapter != null) {
                    MediaUtils.playFile(getActivity(), (String) audioListAdapter.files.get(i));
                }
            }
        };
        return inflate;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        BackgroundTask backgroundTask = this.loadTask;
        // The task is flagged so that a late result is not applied after the view is gone.
        if (backgroundTask != null && backgroundTask.state != 3) {
            backgroundTask.cancelled = true;
            this.loadTask = null;
        }
    }

    @Override
    public final void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String str) {
        // Does the same restart as onViewCreated: it flags the unfinished task and starts a fresh
        // one.
        if (str != null && (str.equals("filedel") || str.equals("fileren"))) {
            BackgroundTask backgroundTask = this.loadTask;
            if (backgroundTask != null && backgroundTask.state != 3) {
                backgroundTask.cancelled = true;
            }
            LoadSheetTask loadSheetTask = new LoadSheetTask();
            this.loadTask = loadSheetTask;
            loadSheetTask.execute(null);
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // loaded survives view recreation, so a new view reuses the list kept in the adapter.
        if (!this.loaded) {
            BackgroundTask backgroundTask = this.loadTask;
            if (backgroundTask != null && backgroundTask.state != 3) {
                backgroundTask.cancelled = true;
            }
            LoadSheetTask loadSheetTask = new LoadSheetTask();
            this.loadTask = loadSheetTask;
            loadSheetTask.execute(null);
        }
    }

    public final class LoadSheetTask extends BackgroundTask {
        public LoadSheetTask() {
        }

        @Override
        public final Object doInBackground(Object[] objArr) {
            String[] strArr = (String[]) objArr;
            if (!this.cancelled) {
                try {
                    // A failure is printed and yields null; the adapter then reports zero rows.
                    return FileUtils.listFilesByDate(VidcutResultSheet.this.path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public final void onPostExecute(Object obj) {
            ArrayList arrayList = (ArrayList) obj;
            // This sheet has no refresh indicator, so only the adapter and the loaded flag are
            // updated.
            if (!this.cancelled) {
                VidcutResultSheet audioResultSheet = VidcutResultSheet.this;
                AudioListAdapter audioListAdapter = audioResultSheet.adapter;
                audioListAdapter.files = arrayList;
                audioListAdapter.notifyDataSetChanged();
                audioResultSheet.loaded = true;
            }
        }
    }
}
