/*
 * Lists each distinct sender in the SMS archive with a pluralized count of its messages. It uses
 * the same row layout and HistoryViewHolder pattern as the per-sender message list.
 */
package com.galvadex.cifrasoftauthenticator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class SenderItemAdapter extends BaseAdapter {

    private SmsArchive smsArchive;
    private Context context;
    private LayoutInflater layoutInflater;

    public SenderItemAdapter(Context c, SmsArchive list) {
        // The application context is kept, so the adapter holds no reference to the activity that
        // created it.
        context = c.getApplicationContext();
        smsArchive = list;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // getSenders builds a fresh list from a HashSet on each call, so the row order is set by
        // hashing, not by arrival order.
        return smsArchive.getSenders().size();
    }

    @Override
    public String getItem(int position) {
        return smsArchive.getSenders().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {
        final View view;

        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.list_linear_layout, parent, false);
        } else {
            view = convertView;

        }

        HistoryViewHolder vh = (HistoryViewHolder) view.getTag();
        if (vh == null) {
            vh = new HistoryViewHolder(view);
            view.setTag(vh);
        }
        String sender = getItem(position);

        vh.tvTop.setText(sender);
        // The count is passed twice: once to pick the plural form and once as the format argument,
        // for example 3 picks the form for three and prints 3.
        int q = smsArchive.getSmsBySender(sender).size();
        vh.tvBottom.setText(context.getResources().getQuantityString(R.plurals.messages_quantity, q, q));

        return view;
    }
}
