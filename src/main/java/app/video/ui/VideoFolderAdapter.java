/*
 * Fills a fast-scrolling RecyclerView with folder entries held in the public folders field, which
 * starts null and counts as empty. Each folder row shows the name, a video count, a size and a new
 * badge, and has a popup menu. The menu handles details and rename itself and sends any other
 * action to MediaUtils with the folder's media files. The selection array, keyed by adapter
 * position, only drives each row's selected flag here. View type 4 gets a last-played layout,
 * which onBindViewHolder leaves as inflated.
 */
package app.video.ui;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;

import app.model.FolderEntry;
import app.model.FolderInfo;
import app.storage.FileUtils;
import app.videoutil.MediaUtils;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.video.objcts.MediaWrapper;

public final class VideoFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    public final Context context;
    /**
     * Keys are adapter positions; this class only reads it.
     */
    public final SparseBooleanArray selection;
    public ArrayList<FolderEntry> folders;

    public VideoFolderAdapter(Context context) {
        this.context = context;
        this.folders = null;
        context.getSharedPreferences("localpref", Context.MODE_PRIVATE);
        this.selection = new SparseBooleanArray();
    }

    @Override
    public final String getSectionName(int index) {
        try {
            if (this.folders != null && this.folders.get(index).folder != null) {
                String name = this.folders.get(index).folder.getName();
                if (name != null && name.length() > 0) {
                    return String.valueOf(name.charAt(0)).toUpperCase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public final int getItemCount() {
        if (this.folders != null) {
            return this.folders.size();
        }
        return 0;
    }

    @Override
    public final int getItemViewType(int position) {
        // Unlike getItemCount this does not check for a null list. RecyclerView asks only for
        // positions below getItemCount, which is 0 while folders is null.
        return folders.get(position).getType();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The index comes from the holder rather than the position argument. The menu listener
        // captures it and uses it again at click time.
        int index = holder.getBindingAdapterPosition();
        if (holder.getItemViewType() == FolderEntry.TYPE_FOLDER) {
            // Any exception thrown while binding, such as a failed cast or a null folder, is
            // printed, and the row stays partly bound.
            try {
                FolderViewHolder folderHolder = (FolderViewHolder) holder;
                FolderInfo folder = folders.get(index).folder;
                if (selection != null) {
                    folderHolder.itemView.setSelected(selection.get(index));
                }
                folderHolder.titleView.setText(folder.getName());
                // A zero count or size empties the view, so a recycled row shows nothing of the
                // folder it showed before.
                if (folder.getVideoCount() > 0) {
                    // A count of 3 shows "3", a space, then the R.string.video text.
                    folderHolder.countView.setText(folder.getVideoCount() + " " + context.getString(R.string.video));
                } else {
                    folderHolder.countView.setText("");
                }
                if (folder.getSize() > 0L) {
                    folderHolder.sizeView.setText(FileUtils.formatFileSize(folder.getSize()));
                } else {
                    folderHolder.sizeView.setText("");
                }
                // INVISIBLE keeps the badge's space in the layout, so the row does not shift when
                // the badge toggles.
                folderHolder.newBadgeView.setVisibility(folder.isNew() ? View.VISIBLE : View.INVISIBLE);
                // Each bind sets a new listener, replacing the one a recycled row got for its
                // previous folder.
                folderHolder.menuView.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        PopupMenu popup = new PopupMenu(context, view);
                        popup.inflate(R.menu.video_context_folder);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public final boolean onMenuItemClick(MenuItem item) {
                                // The folder is looked up again at click time through the captured
                                // index. If the list changed since binding, the entry now at that
                                // index is used.
                                String[] paths = new String[]{folders.get(index).folder.getPath()};
                                int itemId = item.getItemId();
                                // Details and rename are handled here and report the click as
                                // consumed.
                                if (itemId == R.id.action_details) {
                                    MediaUtils.showFileDetails(context, new File(paths[0]));
                                    return true;
                                }
                                if (itemId == R.id.action_rename) {
                                    FileUtils.showRenameDialog(context, paths[0]);
                                    return true;
                                }
                                // Any other item lists the folder's media files, with the
                                // arguments shown, and passes them to MediaUtils with a callback
                                // that does nothing. The method then returns false.
                                ArrayList<MediaWrapper> items = MediaUtils.listMediaFilesForApp(
                                        null, context, paths, 5);
                                MediaUtils.handleMenuAction(context, items, item.getItemId(), new MediaUtils.Callback() {
                                    public final void onFinished() {
                                    }
                                });
                                return false;
                            }
                        });
                        popup.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 4 inflates the last-played layout; every other type inflates a folder row.
        if (viewType != 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_allfolder, parent, false);
            return new FolderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_video_last_played, parent, false);
            return new LastPlayedViewHolder(view);
        }
    }

    /**
     * Holder for the last-played layout; onBindViewHolder binds nothing on it.
     */
    public static final class LastPlayedViewHolder extends RecyclerView.ViewHolder {

        public LastPlayedViewHolder(View itemView) {
            super(itemView);
            TextView titleView = itemView.findViewById(R.id.txt_title);
            ImageView coverView = itemView.findViewById(R.id.img_cover);
            ImageView closeView = itemView.findViewById(R.id.img_close);
            ProgressBar progressView = itemView.findViewById(R.id.progressBar3);
            TextView durationView = itemView.findViewById(R.id.txt_duration);
        }
    }

    /**
     * Caches the child views that onBindViewHolder fills, so findViewById runs once per inflated
     * row. It is an inner class, so each holder refers to its adapter.
     */
    public final class FolderViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView countView;
        public final TextView sizeView;
        public final ImageView menuView;
        public final ImageView newBadgeView;

        public FolderViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.txt_title);
            this.countView = itemView.findViewById(R.id.txt_count);
            this.sizeView = itemView.findViewById(R.id.txt_size);
            this.newBadgeView = itemView.findViewById(R.id.img_new);
            this.menuView = itemView.findViewById(R.id.img_menu);
            ImageView coverView = itemView.findViewById(R.id.ml_item_thumbnail);
        }
    }


}
