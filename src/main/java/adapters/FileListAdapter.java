/*
 * Shows an array of files as single-line list rows, each labelled with the file's name.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * The rows of a file list: each file's name.
 */
public final class FileListAdapter extends ArrayAdapter<File> {

    public FileListAdapter(Context context, File[] files) {
        super(context, android.R.layout.simple_list_item_1, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of simple_list_item_1 is a TextView, so the new or recycled row can be cast
        // directly before its default text is replaced.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getName());
        return row;
    }
}
