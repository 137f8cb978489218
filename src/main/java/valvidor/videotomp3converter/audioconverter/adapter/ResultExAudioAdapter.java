/*
 * Shows a list of names, each row with a fixed audio icon and an options button that passes the
 * tapped view and row position to the ResultExAudio fragment's popup handler. The list is stored
 * by reference, so its current size and entries are read on every call.
 */
package valvidor.videotomp3converter.audioconverter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.result.ResultExAudio;

public class ResultExAudioAdapter extends BaseAdapter {
    Context context;
    ArrayList<String> result;
    int imageID;
    /**
     * Static, so every instance shares it, and each new adapter replaces it with one from its own
     * context.
     */
    private static LayoutInflater inflater = null;
    ResultExAudio mFragment;

    public ResultExAudioAdapter(ResultExAudio resultFragment, Context context,
                                ArrayList<String> resultNameList) {

        mFragment = resultFragment;
        imageID = R.drawable.ic_audio;
        result = resultNameList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class Holder {
        TextView tv;
        ImageView img;
        ImageView options;
    }

    @Override
    public int getCount() {
        return result.size();
    }

    /**
     * Returns the position itself rather than the name at that position.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * A new row is inflated on every call and convertView is not reused; position is final so the
     * click listener reports the row it was built for, and a null fragment makes the button do
     * nothing.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        View rowView;

        rowView = inflater.inflate(R.layout.result_row, null);
        holder.tv = (TextView) rowView.findViewById(R.id.result_text);
        holder.img = (ImageView) rowView.findViewById(R.id.result_image);
        holder.options = (ImageView) rowView.findViewById(R.id.result_more_options);

        holder.tv.setText(result.get(position));
        holder.img.setImageResource(imageID);
        holder.options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment != null) {
                    mFragment.onContextPopupMenu(v, position);
                }
            }
        });

        return rowView;
    }

}
