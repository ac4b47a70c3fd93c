/*
 * Binds an array of PinInfo entries to card rows that show the account name and PIN. It keeps at
 * most one selected row by index, which it shows through the container's selected state. Clicks
 * and long clicks are passed to optional listeners as the adapter position.
 */
package com.galvadex.cifrasoftauthenticator;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvadex.cifrasoftauthenticator.ui.MainFragment;

public class PinListAdapter extends RecyclerView.Adapter<PinListAdapter.ViewHolder> {

    /**
     * The array is held by reference, so the caller must notify the adapter after changing its
     * contents.
     */
    private MainFragment.PinInfo[] dataset;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    /**
     * -1 means no row is selected.
     */
    private int selectedIndex = -1;

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView view;
        public TextView tvAcc;
        public TextView tvCode;
        public ProgressBar progressBar;
        public View container;

        public ViewHolder(View itemView) {
            super(itemView);
            view = (CardView) itemView;
            container = itemView.findViewById(R.id.container);
            tvAcc = (TextView) itemView.findViewById(R.id.acc_name);
            tvCode = (TextView) itemView.findViewById(R.id.code);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        }
    }

    public PinListAdapter(MainFragment.PinInfo[] dataset) {
        this.dataset = dataset;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.onItemLongClickListener = longClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pin, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Only the newly selected row is rebound. To move the selection, call clearSelection first, or
     * the old row keeps its highlight until it is next bound.
     */
    public void selectItem(int position) {
        selectedIndex = position;
        notifyItemChanged(position);
    }

    public void clearSelection() {
        // The old row is notified before the index is reset, so rebinding it sees that it is no
        // longer selected.
        notifyItemChanged(selectedIndex);
        selectedIndex = -1;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        MainFragment.PinInfo p = dataset[position];
        holder.tvAcc.setText(p.user);
        holder.tvCode.setText(p.pin);
        // Set on every bind because holders are recycled: a holder that showed the selected row
        // may later show another row.
        holder.container.setSelected(selectedIndex == position);

        // New listeners are set on each bind, and each one captures the position it was bound
        // with.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, clicks are ignored.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(position);
                }

                // consume the long click event
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataset.length;
    }
}
