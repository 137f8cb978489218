/*
 * Opens a popup menu for one list row and hands the chosen item's id to MediaUtils.dispatchAction,
 * together with a single-element list holding that row's path.
 */
package app.audiolist;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

import valvidor.videotomp3converter.audioconverter.R;

import app.actions.MediaUtils;

public final class AudioMenuClickListener implements View.OnClickListener {

    public final int position;
    public final AudioListAdapter adapter;

    public AudioMenuClickListener(AudioListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        PopupMenu popupMenu = new PopupMenu(this.adapter.context, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_result_ex_audio, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                ArrayList<String> paths = new ArrayList<>();
                // The index is the one captured at bind time, and the path is read from the
                // adapter's list when the item is picked, not when the menu opened.
                paths.add(adapter.files.get(position));
                MediaUtils.dispatchAction(adapter.context, paths, menuItem.getItemId());
                return true;
            }
        });
        popupMenu.show();
    }
}
