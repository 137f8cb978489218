/*
 * Supplies spinner rows from a list of SpinnerItem, showing each item's label. The closed spinner
 * and its open list use separate layouts. Views passed back in are reused instead of inflated
 * again.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import valvidor.videotomp3converter.audioconverter.R;

public final class SpinnerItemAdapter extends ArrayAdapter<SpinnerItem> {

    public final Context context;
    /**
     * Rows are read by position from this list, so a position must be a valid index into it.
     */
    public List<SpinnerItem> items = null;


    public SpinnerItemAdapter(Context context, List<SpinnerItem> items){
        super(context, R.layout.spinner_selected_item, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        View itemView = convertView;

        // Inflates only when no view is offered for reuse. The label lookup below still runs on
        // every call.
        if (convertView==null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            itemView = inflater.inflate(R.layout.spinner_selected_item, parent, false);
        }

        // Assumes the inflated layout contains a TextView with id text.
        TextView textLabel = itemView.findViewById(R.id.text);

        SpinnerItem item= items.get(position);
        textLabel.setText(item.label);

        return itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView,ViewGroup parent){

        View itemView = convertView;

        if (itemView==null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // The open list uses its own row layout, not the one used for the closed spinner.
            itemView = inflater.inflate(R.layout.spinner_list_item, parent, false);
        }

        ViewHolder holder = null;


        // A ViewHolder is made once per row view and stored in its tag, so reused rows skip the
        // findViewById lookup.
        if (itemView.getTag() == null)
        {
            holder = new ViewHolder();
            holder.label = itemView.findViewById(R.id.text);
            itemView.setTag(holder);
        }

        SpinnerItem item= items.get(position);

        // Read back from the tag on both paths, whether the holder was just made or was stored
        // before.
        holder = (ViewHolder) itemView.getTag();
        holder.label.setText(item.label);


        return itemView;
    }

    /**
     * Caches the label TextView of one drop-down row.
     */
    public static final class ViewHolder{

        public TextView label;
    }
}
