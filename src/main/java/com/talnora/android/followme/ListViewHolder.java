package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a list row, kept in the row's tag.
 */
public class ListViewHolder {
    public TextView listTitle;
    public TextView listCaption;
    public ImageView arrow;
}
