package com.galvadex.cifrasoftauthenticator;

import android.view.View;
import android.widget.TextView;

/**
 * Views of one list_linear_layout row, kept in the row's tag by the history adapters.
 */
public class HistoryViewHolder {
    public final TextView tvTop;
    public final TextView tvBottom;

    public HistoryViewHolder(View view) {
        tvTop = (TextView) view.findViewById(R.id.tv_top);
        tvBottom = (TextView) view.findViewById(R.id.tv_bottom);
    }
}
