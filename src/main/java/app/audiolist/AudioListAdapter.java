/*
 * Feeds a RecyclerView with one row per file path in files, showing the file's name, a fixed audio
 * icon and an overflow button whose popup acts on that row's path. The owning screen assigns files
 * directly and calls notifyDataSetChanged. Until then files is null and the list shows no rows.
 */
package app.audiolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import valvidor.videotomp3converter.audioconverter.R;

public final class AudioListAdapter extends RecyclerView.Adapter {

    public final Context context;
    public ArrayList<String> files;

    public AudioListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final int getItemCount() {
        // A null files list throws here and is reported as zero rows, so the list stays empty
        // until a load assigns it.
        try {
            return this.files.size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AudioViewHolder audioViewHolder = (AudioViewHolder) viewHolder;
        // The position read here is captured by the menu listener, so a menu opened later acts on
        // whatever path sits at that index in the list current at that moment.
        int bindingAdapterPosition = audioViewHolder.getBindingAdapterPosition();
        audioViewHolder.title.setText(new File(this.files.get(bindingAdapterPosition)).getName());
        audioViewHolder.thumb.setImageResource(R.drawable.ic_audio);
        audioViewHolder.more.setOnClickListener(new AudioMenuClickListener(this, bindingAdapterPosition));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AudioViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.result_audio_row_less_data, parent, false));
    }

    public static final class AudioViewHolder extends RecyclerView.ViewHolder {
        public final ImageView more;
        public final TextView title;
        public final ImageView thumb;

        public AudioViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.audio_title);
            this.thumb = itemView.findViewById(R.id.audio_thumb);
            this.more = itemView.findViewById(R.id.audio_more);
        }
    }
}
