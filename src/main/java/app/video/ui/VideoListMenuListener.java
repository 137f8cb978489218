/*
 * Runs the chosen popup-menu action on the single video at the bound position through
 * MediaUtils.handleMenuAction, with a callback that does nothing.
 */
package app.video.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.ArrayList;

import app.videoutil.MediaUtils;

import valvidor.videotomp3converter.audioconverter.video.objcts.MediaWrapper;

public final class VideoListMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final VideoListAdapter adapter;
    public final int position;

    public VideoListMenuListener(VideoListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        ArrayList<MediaWrapper> playlist = new ArrayList<>();
        // The video is read from mediaList at click time, so a list changed since binding yields
        // the entry now at that position.
        playlist.add(this.adapter.mediaList.get(position));
        MediaUtils.handleMenuAction(this.adapter.context,
                playlist, item.getItemId(), new MediaUtils.Callback() {
                    public final void onFinished() {
                    }
                }
        );
        // Every item, including those handled, reports the click as not consumed.
        return false;
    }

}
