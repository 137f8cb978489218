/*
 * Opens the popup menu for one row of VideoListAdapter, hides the rename item when the adapter's
 * hideRename flag is set, and passes item clicks to a VideoListMenuListener for the same position.
 */
package app.video.ui;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import valvidor.videotomp3converter.audioconverter.R;

public final class VideoListClickListener implements View.OnClickListener {

    public final VideoListAdapter adapter;
    public final int position;

    public VideoListClickListener(VideoListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public final void onClick(View view) {
        PopupMenu popup = new PopupMenu(adapter.context, view);
        popup.inflate(R.menu.video_context_list);
        if (adapter.hideRename) {
            Menu menu = popup.getMenu();
            menu.findItem(R.id.action_rename).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new VideoListMenuListener(adapter, position));
        popup.show();
    }


}
