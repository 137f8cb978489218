/*
 * Gives every child view of a RecyclerView click and long-click handlers that pass the child's
 * adapter position to optional listeners. The constructor stores the instance as a tag under
 * R.id.item_click_support and registers an attach listener, so getOrAttach hands back the existing
 * instance instead of adding a second one.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import valvidor.videotomp3converter.audioconverter.R;

public final class ItemClickSupport {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public final RecyclerView recyclerView;

    public ItemClickListener itemClickListener;

    /**
     * Receives the adapter position of the long-pressed item; true when it took the press.
     */
    public interface ItemLongClickListener {
        boolean onItemLongClick(int position);
    }

    public ItemLongClickListener itemLongClickListener;

    public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public final boolean onLongClick(View view) {
            // False when no long-click listener is set, so the press is not consumed; otherwise
            // the listener decides. The position can be RecyclerView.NO_POSITION (-1) while an
            // adapter update is pending.
            return itemLongClickListener != null
                    && itemLongClickListener.onItemLongClick(recyclerView.getChildViewHolder(view).getAdapterPosition());
        }
    };

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(recyclerView.getChildViewHolder(view).getAdapterPosition());
            }
        }
    };

    public ItemClickSupport(RecyclerView recyclerView) {
        RecyclerView.OnChildAttachStateChangeListener childAttachStateChangeListener = new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public final void onChildViewAttachedToWindow(View view) {
                // Every child gets both handlers, which read the listeners at tap time, so a
                // listener assigned after the rows are on screen still reaches them.
                view.setOnClickListener(clickListener);
                view.setOnLongClickListener(longClickListener);
            }

            @Override
            public final void onChildViewDetachedFromWindow(View view) {
            }
        };
        this.recyclerView = recyclerView;
        // Creating a second instance with new replaces this tag and registers a second attach
        // listener; getOrAttach avoids that by reusing the tagged instance.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(childAttachStateChangeListener);
    }

    public static ItemClickSupport getOrAttach(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        return support == null ? new ItemClickSupport(recyclerView) : support;
    }
}
