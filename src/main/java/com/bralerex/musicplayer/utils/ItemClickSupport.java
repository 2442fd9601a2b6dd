/*
 * Sends clicks on RecyclerView rows to a listener that receives the adapter position. One instance
 * is stored on the RecyclerView as a view tag. Shared View listeners are put on each child: on
 * children already on screen when a listener is set, and on later children through the
 * attach-state listener. The position is looked up when the click happens, so it follows adapter
 * changes.
 */
package com.bralerex.musicplayer.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralerex.musicplayer.R;

public class ItemClickSupport {

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private final RecyclerView recyclerView;
    private RecyclerView.OnChildAttachStateChangeListener attachStateListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    // Views already on screen when a listener is registered get their handler in
                    // setOnItemClickListener.
                    if (itemClickListener != null) {
                        view.setOnClickListener(viewClickListener);
                    }
                    if (itemLongClickListener != null) {
                        view.setOnLongClickListener(viewLongClickListener);
                    }
                }
                @Override
                public void onChildViewDetachedFromWindow(View view) {
                }
            };
    /**
     * Finds the clicked view's holder at click time; getAdapterPosition can return
     * RecyclerView.NO_POSITION while adapter updates are pending.
     */
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };
    private View.OnLongClickListener viewLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // Returns the listener's answer, which decides whether the long click is consumed.
                // With no listener, false lets the event continue.
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), view);
            }
            return false;
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets attachTo find this instance again, so calling attachTo twice reuses one
        // object and adds no second attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    public static ItemClickSupport attachTo(RecyclerView recyclerView) {
        ItemClickSupport itemClickSupport = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(recyclerView);
        }
        return itemClickSupport;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        // Passing null still leaves viewClickListener on each child, where the null check makes
        // clicks do nothing.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(viewClickListener);
        }
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}
