/*
 * Lists the archived messages from one sender, filtered through SmsArchive on every call. Each row
 * reuses a recycled view when one is given, attaches a HistoryViewHolder once, and fills its top
 * line with the message date and time and its bottom line with the code.
 */
package com.galvadex.cifrasoftauthenticator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MessageItemAdapter extends BaseAdapter {

    private SmsArchive smsArchive;
    private String sender;
    private Context context;
    private LayoutInflater layoutInflater;

    public MessageItemAdapter(Context c, SmsArchive smsArchive, String sender) {
        context = c;
        this.smsArchive = smsArchive;
        this.sender = sender;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The filtered list is rebuilt on each call, so the count follows any change to the
        // archive without being cached.
        return smsArchive.getSmsBySender(sender).size();
    }

    @Override
    public SmsArchive.Sms getItem(int position) {
        // Positions index the sender's messages in the order they appear in smsList.
        return smsArchive.getSmsBySender(sender).get(position);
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

        // The holder is looked up by tag, so a recycled view that already has one skips the
        // findViewById work.
        HistoryViewHolder vh = (HistoryViewHolder) view.getTag();
        if (vh == null) {
            vh = new HistoryViewHolder(view);
            view.setTag(vh);
        }
        SmsArchive.Sms sms = getItem(position);

        // Both strings come from format resources that take the message's formatted values as
        // arguments.
        vh.tvTop.setText(String.format(context.getString(R.string.date_time), sms.date, sms.time));
        vh.tvBottom.setText(String.format(context.getString(R.string.code_placeholder), sms.code));

        return view;
    }
}
