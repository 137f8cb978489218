/*
 * Opens the options dialog for the tapped row, titled with that file's name, and passes the row
 * position on to ItemOptionsListener.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

final class ItemClickHandler implements AdapterView.OnItemClickListener {

    final Activity_trimmed activity;
    final String[] options;

    ItemClickHandler(Activity_trimmed activity, String[] options) {
        this.activity = activity;
        this.options = options;
    }


    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        File[] files = activity.audioFiles;
        // Clicks before the first successful load, or on an empty result, do nothing.
        if (files == null) return;
        if (files.length < 1) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // position indexes audioFiles directly, so the adapter must list the files in the array's
        // order.
        builder.setTitle(activity.audioFiles[position].getName());
        builder.setNegativeButton(android.R.string.cancel, new CancelDialogListener());
        builder.setItems(options, new ItemOptionsListener(this, position));
        builder.create().show();

    }

}
