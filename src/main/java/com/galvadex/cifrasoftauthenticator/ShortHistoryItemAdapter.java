/*
 * Shows at most ten entries of the SMS archive, starting from the end of smsList. Each row shows a
 * relative time label, the sender and the code. The label is worked out from the difference
 * between the current time and the stored Unix seconds. It moves from minutes to hours to day
 * words, then to the stored date.
 */
package com.galvadex.cifrasoftauthenticator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ShortHistoryItemAdapter extends BaseAdapter {

    SmsArchive smsArchive;
    Context context;
    LayoutInflater layoutInflater;

    public ShortHistoryItemAdapter(Context c, SmsArchive list) {
        context = c.getApplicationContext();
        smsArchive = list;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Caps the row count at 10, so an archive of 3 gives 3 rows and one of 15 gives 10.
        return smsArchive.smsList.size() < 10 ? smsArchive.smsList.size() : 10;
    }

    @Override
    public SmsArchive.Sms getItem(int position) {
        // Indexes smsList directly. getView passes an index it has already reversed.
        return smsArchive.smsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {
        final View view;

        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.list_history_layout, parent, false);
        } else {
            view = convertView;
        }

        ViewHolder vh = (ViewHolder) view.getTag();
        if (vh == null) {
            vh = new ViewHolder(view);
            view.setTag(vh);
        }
        // Reverses the order: with 15 entries, position 0 reads index 14 and position 9 reads
        // index 5.
        SmsArchive.Sms s = getItem(this.smsArchive.smsList.size() - position - 1);
        // Both values are in seconds; integer division truncates toward zero, so 7500 s gives 125
        // minutes, 2 hours and 0 days.
        long dateDiff = System.currentTimeMillis() / 1000 - s.unixtime;
        long minutesAgo = dateDiff / 60;
        long hoursAgo = minutesAgo / 60;
        long daysAgo = hoursAgo / 24;

        String timeLabel = getDateString(s, minutesAgo, hoursAgo, daysAgo);

        vh.tvTime.setText(timeLabel);
        vh.tvSender.setText(s.from);
        vh.tvCode.setText(s.code);

        return view;
    }

    /**
     * Picks the label from the coarsest nonzero unit. With 0 days, 0 hours and 0 or fewer minutes,
     * the label is the "now" string. A future timestamp lands there too, since its negative parts
     * never pass the > 0 tests.
     */
    private String getDateString(SmsArchive.Sms s, long minutesAgo, long hoursAgo, long daysAgo) {
        String timeLabel;

        if (daysAgo > 2){
            timeLabel = s.date;
        } else if(daysAgo == 2){
            timeLabel = context.getString(R.string.two_days_ago);
        } else if(daysAgo == 1){
            timeLabel = context.getString(R.string.yesterday);
        } else if(daysAgo < 1){
            if (hoursAgo > 0){
                // The hour word is picked from the last digit. A last digit of 1 gives hr_ago, and
                // 2 to 4 give hrs_ago_1. A last digit of 0 or 5 to 9 gives hrs_ago_2, so 11 gives
                // hr_ago, 12 gives hrs_ago_1, and 10 and 15 give hrs_ago_2.
                long ha = hoursAgo % 10;
                String postfix;
                if (ha > 0 && ha < 5){
                    if (ha == 1){
                        postfix = context.getString(R.string.hr_ago);
                    } else {
                        postfix = context.getString(R.string.hrs_ago_1);
                    }
                } else {
                    postfix = context.getString(R.string.hrs_ago_2);
                }
                timeLabel = hoursAgo + " " + postfix;
            } else if(minutesAgo > 0){
                timeLabel = minutesAgo + " " + context.getString(R.string.mins_ago);
            } else {
                timeLabel = context.getString(R.string.now);
            }
        } else {
            timeLabel = "";
        }
        return timeLabel;
    }

    private class ViewHolder {
        public final TextView tvTime;
        public final TextView tvSender;
        public final TextView tvCode;

        public ViewHolder(View view) {
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            tvSender = (TextView) view.findViewById(R.id.tv_sender);
            tvCode = (TextView) view.findViewById(R.id.tv_code);
        }
    }
}
